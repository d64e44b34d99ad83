package rxf.helper8;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPProfile;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.IRPStereotype;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class Helper {
	public static final String SVN_ID = "$Id: Helper.java 73649 2021-12-07 11:14:00Z jdoe $";

	public static final String ANNOTATION_IGNORE_BEGIN = "/*#[ ignore */";
	public static final String ANNOTATION_IGNORE_END = "/*#] ignore */";
	public static final String LINEBREAK = "\r\n";

	public static String getExceptionTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Search for the revision number in SVN_ID and return the string
	 * @param svnId SVN_ID static string of the source code file
	 * @return revision text "not available" or e.g. "48014"
	 */
	public static String svnRevisionText(String svnId) 
	{
		int revPos = svnId.indexOf(".java ") + 6;
		String revision = "not available";
		if(revPos > 6) {
			int revEndPos = svnId.indexOf(' ', revPos);
			if(revEndPos > revPos) {
				revision = svnId.substring(revPos, revEndPos);
			}
		}
		return revision;
	}


	public static String resolveRXFPath(IRPConfiguration activeConfiguration, Reporter reporter) {
		String rxfPath = "Can not resolve RXF path";

		@SuppressWarnings("unchecked")
		List<IRPProfile> profiles = activeConfiguration.getProject().getNestedElementsByMetaClass("Profile", 0).toList();
		for (IRPProfile profile : profiles) {
			if (profile.getName().equals("RXF") || profile.getName().startsWith("RXF_Rpy")) {
				File profileDirectory = new File(profile.getSaveUnit().getCurrentDirectory());
				File rxfFile = profileDirectory;
				while (rxfFile != null && !rxfFile.getName().equals("Profiles")) {
					rxfFile = rxfFile.getParentFile();
				}
				if (rxfFile != null) {
					rxfPath = rxfFile.getParentFile().toString();				
				} else {
					rxfPath = profile.getFullPathName() + " is not part of the RXF structure.";
				}
			}
		}
		return rxfPath;
	}
		
	
	public static String resolveJavaPath(IRPApplication rpyApp) {		
		String applicationRoot = rpyApp.getIniFileParameterValue("General", "APPLICATION_ROOT");
		String javaPath = applicationRoot + "\\jdk\\jre\\bin";
		if ((new File(applicationRoot + "\\jre_x86\\bin")).exists()) {
			javaPath = applicationRoot + "\\jre_x86\\bin";
		}
		
		return javaPath;
	}	

	
	/***
	 * Check if an object is marked with a certain stereotype. Stereotype name is compared case-insensitive
	 * 
	 * @param userElement
	 * @param stereotypeName
	 * @param reporter
	 * @return true if stereotype has been found
	 */
	public static boolean hasStereotype(IRPModelElement userElement, String stereotypeName, Reporter reporter)
	{
		@SuppressWarnings("unchecked")
		List<IRPStereotype> stereotypes = userElement.getStereotypes().toList();

		for (IRPStereotype stereotype : stereotypes) 
		{
			if (stereotype.getName().equalsIgnoreCase(stereotypeName))
			{
				return true;
			}
		}
		return false;
	}



	public static boolean hasStereotypeStartsWith(IRPModelElement userElement, String stereotypeName, Reporter reporter)
	{
		@SuppressWarnings("unchecked")
		List<IRPStereotype> stereotypes = userElement.getStereotypes().toList();

		for (IRPStereotype stereotype : stereotypes) 
		{
			if (stereotype.getName().startsWith(stereotypeName))
			{
				return true;
			}
		}
		return false;
	}


	public static String indentCompound(String code) {
		String indented = "{\n";
		for (String line : code.split("\n")) {
			indented += "\t" + line + "\n";
		}
		indented += "}";
		return indented;
	}

	public static boolean activeComponentOrConfigurationHasRxfStereotype(IRPProject activeProject, Reporter reporter) {
		if (Helper.hasStereotype(activeProject.getActiveComponent(), "RXF", reporter) ||
				Helper.hasStereotype(activeProject.getActiveConfiguration(), "RXF", reporter) ||
				Helper.hasStereotype(activeProject.getActiveComponent(), "NoFramework", reporter) ||
				Helper.hasStereotype(activeProject.getActiveConfiguration(), "NoFramework", reporter) ) {
			return true;
		}		
		return false;
	}

		/**
	 * returns the relative path between projectFolder and ideProject
	 * @param projectFolder
	 * @param ideProject
	 * @return
	 */
	public static String getRelativePath(File projectFolder, File ideProject) {
		String relativePath;
		try {
			relativePath = projectFolder.toPath().relativize(ideProject.toPath()).toString().replace("\\", "/");
		} catch (Exception e){
			relativePath = ideProject.getAbsolutePath().replace("\\", "/");
		}		
		return relativePath;
	}	
	

	public static String getPropertyValueIfExists(IRPModelElement modelElement, String property, String defaultIfNotAvailable) {
		try {
			return modelElement.getPropertyValue(property);
		} catch (Exception e) {
			return defaultIfNotAvailable;
		}

	}

	
	public static boolean isPropertyLocallyOverridden(IRPModelElement modelElement, String property) {
		boolean locallyOverridden = false;
		@SuppressWarnings("unchecked")
		List<String> propertyList = modelElement.getOverriddenProperties(0).toList();
		for (String p : propertyList) {
			if (p.startsWith(property)) {
				locallyOverridden = true;
				break;
			}
		}
		return locallyOverridden;
	}

	public static String getDescription (IRPModelElement modelElement) {
		String description;
		if (modelElement.isDescriptionRTF() == 1 ) {
			description = modelElement.getDescriptionPlainText();
		}
		else {
			description = modelElement.getDescription();
		}
		return description.trim();
	}



	public static String resolveFileDescription(IRPApplication rpyApp) {
		String fileDescription = "//* This file is auto generated from Rhapsody do not edit! *//" + LINEBREAK;		
		
		return fileDescription;
	}
}
