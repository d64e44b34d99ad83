/*
 * Writes or removes a type-size file named RXF_Monitor_sendTypes plus an extension chosen by the
 * subclass, inside a deploy folder. Subclasses supply the content and the extension; this class
 * builds the path, does the file work and reports each step.
 */
package rxf.simplifier8.td.cpp;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.simplifier8.td.cpp.monitorData.TypeData;

public abstract class SendTypeSizeFileGenerator {
	public static final String SVN_ID = "$Id: SendTypeSizeFileGenerator.java 66767 2020-05-28 18:27:56Z asmith $";

	protected List<TypeData> typeDataList;
	protected boolean isMulti = false;
	protected Reporter reporter;
	
	private static final String MONITOR_SEND_TYPES_FILE_NAME = "RXF_Monitor_sendTypes";
	
	public SendTypeSizeFileGenerator(List<TypeData> typeDataList, Reporter reporter) {
		super();
		this.reporter		= reporter;
		this.typeDataList	= typeDataList;
	}

	public SendTypeSizeFileGenerator(List<TypeData> typeDataList, boolean isEval, boolean isMulti, Reporter reporter) {
		super();
		this.reporter		= reporter;
		this.typeDataList	= typeDataList;
		// isMulti is kept for subclasses; isEval is not stored.
		this.isMulti		= isMulti;
	}

	public void createSizeFile(final String deployPath) {
		String targetFileName = getTargetFilePath(deployPath);
		reporter.report("Generating file " + targetFileName + " (by WST RXF Simplifier, with type-size information for the Embedded UML Target Debugger Monitor)", true);
		String fileContent = getSizeFileDefaultContent();
		try {
			// The file is written as UTF-8, replacing any existing file, with the content followed
			// by one line separator; failures are reported, not thrown.
			PrintWriter writer = new PrintWriter(targetFileName, "UTF-8");
			writer.println(fileContent);
			writer.close();
		} catch (Exception e) {
			reporter.report("Could not create " + targetFileName + " file:\n" + Helper.getExceptionTraceString(e), true);
		}
	}

	protected abstract String getSizeFileDefaultContent();

	protected String getTargetFilePath(String rootPath) {
		return rootPath + "/" + MONITOR_SEND_TYPES_FILE_NAME + getFileExtension();
	}

	protected String getTargetFilePath() {
		// An empty root gives a path beginning with "/", such as "/RXF_Monitor_sendTypes" plus the
		// extension.
		return getTargetFilePath("");
	}

	protected abstract String getFileExtension();

	public void deleteSizeFile(final String deployPath) {
		String filePath = getTargetFilePath(deployPath);
		try {
			File sizeFile = new File(filePath);
			// A missing file is left alone without a report; only an existing file is deleted and
			// reported.
			if(sizeFile.exists()) {
				reporter.report("Removing file " + filePath + " (by WSR RXF Simplifier)", true);
				sizeFile.delete();
			}
		} catch (Exception e) {
				reporter.report("Could not remove " + filePath + " file:\n" + Helper.getExceptionTraceString(e), true);
		}
		
	}

}
