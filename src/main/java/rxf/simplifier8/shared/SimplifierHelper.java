/*
 * Static helpers that edit a Rhapsody simplified code-generation model: they add traceback and
 * include dependencies, check inheritance, adjust C++ writer-template properties, add MISRA
 * deviation comments and rewrite operation bodies. Most methods first climb from a model element
 * to its owning package named "CGSimplifiedModelPackage" and then look up stereotypes or the
 * package's nested component in it. Include handling works on the component's File elements,
 * matching them by name and file type. Progress and errors go to the passed Reporter.
 */
package rxf.simplifier8.shared;

import com.telelogic.rhapsody.core.IRPAnnotation;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPComment;
import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.IRPDependency;
import com.telelogic.rhapsody.core.IRPFile;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.IRPStereotype;
import com.telelogic.rhapsody.core.IRPTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;

public class SimplifierHelper
{
	public static final String SVN_ID = "$Id: SimplifierHelper.java 73558 2021-11-30 15:55:15Z devuser $";

	/**
	 * Walks up the owner chain and stops at the first ancestor named exactly
	 * "CGSimplifiedModelPackage"; the element itself is never checked. If no ancestor matches, the
	 * loop ends with owner null and null is returned, so callers that dereference the result fail
	 * for elements outside such a package.
	 */
	public static IRPPackage resolveCGSimplifiedModelPackage(IRPModelElement simplifiedModelElement)
	{		
		IRPModelElement owner = simplifiedModelElement.getOwner();
		while(owner != null)
		{
			if(owner.getName().equals("CGSimplifiedModelPackage"))
			{
				break;
			}
			
			owner = owner.getOwner();
		}
		
		return (IRPPackage)owner;
	}
	
	/**
	 * Searches the whole simplified-model package, nested levels included, for a stereotype of the
	 * given name.
	 */
	public static IRPStereotype resolveSimplifiedCGStereotype(IRPModelElement modelElement, String name)
	{
		IRPPackage cgSimplifiedModelPackage = resolveCGSimplifiedModelPackage(modelElement);
		return (IRPStereotype)cgSimplifiedModelPackage.findNestedElementRecursive(name, "Stereotype");
	}
	
	/**
	 * Takes the item at index 1 of the package's nested components; the include methods below read
	 * and add files only in this one component.
	 */
	private static IRPComponent resolveSimplifiedCGComponent(IRPPackage cgSimplifiedModelPackage)
	{
		return (IRPComponent)cgSimplifiedModelPackage.getNestedComponents().getItem(1);
	}
	
	/**
	 * Creates a dependency from the simplified element to the user element, stereotypes it
	 * CGTraceback and stores roleValue in that stereotype's Role tag.
	 */
	public static void addTracebackDependency(IRPModelElement fromSimplified, IRPModelElement toUser, String roleValue, Reporter reporter)
	{
		IRPDependency traceback = fromSimplified.addDependencyTo(toUser);
		IRPStereotype cgTraceback = resolveSimplifiedCGStereotype(fromSimplified, "CGTraceback");
		traceback.addSpecificStereotype(cgTraceback);
				
		IRPTag role = cgTraceback.getTag("Role");
		traceback.setTagValue(role, roleValue);
	}

	/**
	 * Lists, for the component file whose name equals the element's name, its dependencies under a
	 * SpecIncludes or ImpIncludes heading chosen by the file type, ignoring case.
	 */
	public static void reportIncludeDependencies(IRPModelElement simplifiedElement, Reporter reporter, boolean alwaysReport)
	{
		reporter.report(" #include dependencies of class " + simplifiedElement.getName(), alwaysReport);
		IRPPackage cgSimplifiedModelPackage = resolveCGSimplifiedModelPackage(simplifiedElement);
		IRPComponent component = resolveSimplifiedCGComponent(cgSimplifiedModelPackage);
		
		@SuppressWarnings("unchecked")
		List<IRPFile> componentFiles = component.getNestedElementsByMetaClass("File", 1).toList();
		for(IRPFile file: componentFiles)
		{
			if(file.getName().equals(simplifiedElement.getName()))
			{
				if(file.getFileType().equalsIgnoreCase("specification"))
				{
					reporter.report("  SpecIncludes: ", alwaysReport);
					@SuppressWarnings("unchecked")
					List<IRPDependency> deps = file.getDependencies().toList();
					for(IRPDependency d: deps)
					{
						reporter.report("   #include " + d.getName() + "( " + d.getDependsOn().getFullPathName() + " )", alwaysReport);
					}
				}
				if(file.getFileType().equalsIgnoreCase("implementation"))
				{
					reporter.report("  ImpIncludes: ", alwaysReport);
					@SuppressWarnings("unchecked")
					List<IRPDependency> deps = file.getDependencies().toList();
					for(IRPDependency d: deps)
					{
						reporter.report("   #include " + d.getName() + "( " + d.getDependsOn().getFullPathName() + " )", alwaysReport);
					}
				}
			}

		}
	}

	/**
	 * Deletes each dependency named includeFileName from the component file that has the user
	 * class's exact name and the given file type; the name is not stripped of "_CGModule" and ".h"
	 * is not appended, unlike in addIncludeDependency.
	 */
	public static void removeIncludeDependency(IRPClass userClass, IRPClass simplifiedClass, String includeFileName, String usageType, Reporter reporter)
	{
		reporter.report(" Remove #include <" + includeFileName + "> to class " + userClass.getName());
		IRPPackage cgSimplifiedModelPackage = resolveCGSimplifiedModelPackage(simplifiedClass);
		IRPComponent component = resolveSimplifiedCGComponent(cgSimplifiedModelPackage);
		
		@SuppressWarnings("unchecked")
		List<IRPFile> componentFiles = component.getNestedElementsByMetaClass("File", 1).toList();
		for(IRPFile file: componentFiles)
		{
			if(file.getName().equals(userClass.getName()))
			{
				if(file.getFileType().equalsIgnoreCase(usageType))
				{
					@SuppressWarnings("unchecked")
					List<IRPDependency> deps = file.getDependencies().toList();
					for(IRPDependency d: deps)
					{
						if(d.getName().equals(includeFileName))
						{
							reporter.report("     Remove Dependeny to " + includeFileName);
							d.deleteFromProject();
						}
					}
				}
			}

		}
	}

	/**
	 * Uses the "Quotes" include style and no sort order.
	 */
	public static void addIncludeDependency(IRPModelElement userClass, IRPClass simplifiedClass, String includeFileName, String usageType, Reporter reporter)
	{
		addIncludeDependency(userClass, simplifiedClass, includeFileName, usageType, "Quotes", reporter);
	}

	public static void addIncludeDependency(IRPModelElement userClass, IRPClass simplifiedClass, String includeFileName, String usageType, String includeStyle, Reporter reporter)
	{
		addIncludeDependency(userClass, simplifiedClass, includeFileName, usageType, includeStyle, null, reporter);
	}

	/**
	 * Adds a usage dependency from the user's file to a header file in the simplified component,
	 * creating the header as an external specification file when it does not exist yet. Any
	 * exception in the steps is caught and reported with alwaysReport true, so the caller never
	 * sees it and the model may be left partly changed.
	 */
	public static void addIncludeDependency(IRPModelElement userClass, IRPClass simplifiedClass, String includeFileName, String usageType, String includeStyle, String order, Reporter reporter)
	{
		// The file is searched by the class name without "_CGModule", e.g. "Timer_CGModule"
		// matches the file "Timer".
		String userClassName = userClass.getName().replace("_CGModule", "");
		
		// Example: "Timer" becomes "Timer.h", while "Timer.h" stays as it is; the header file and
		// existing dependencies are matched with this full name.
		if(!includeFileName.endsWith(".h"))
		{
			includeFileName += ".h";
		}
		
		try
		{
			reporter.report("  Add #include <" + includeFileName + "> to class " + userClass.getName());
			IRPPackage cgSimplifiedModelPackage = resolveCGSimplifiedModelPackage(simplifiedClass);
			IRPComponent component = resolveSimplifiedCGComponent(cgSimplifiedModelPackage);
			
			
			IRPFile includeFile = null;
			IRPFile userFile = null;
			
			@SuppressWarnings("unchecked")
			List<IRPFile> componentFiles = component.getNestedElementsByMetaClass("File", 1).toList();
			// One pass finds both files; if several match, the last match wins for each.
			for(IRPFile file: componentFiles)
			{
				if(file.getName().equals(userClassName))
				{
					if(file.getFileType().equalsIgnoreCase(usageType))
					{
						reporter.report("     Set userFile to " + file.getName() + " ( " + file.getFileType() + " )");
						userFile = file;
					}
				}
				
				if(file.getName().equals(includeFileName))
				{
					if(file.getFileType().equalsIgnoreCase("specification"))
					{
						reporter.report("     Set includeFile to " + file.getName() + " ( " + file.getFileType() + " )");
						includeFile = file;
					}
				}
			}
		
			// A dependency already named like the header means the include exists, so nothing is
			// added and no header file is created.
			if(userFile!=null)
			{
				@SuppressWarnings("unchecked")
				List<IRPDependency> deps = userFile.getDependencies().toList();
				for(IRPDependency d: deps)
				{
					if(d.getName().equals(includeFileName))
					{
						reporter.report("   Include already exists ... return ... ");
						return;
					}
				}
			}
			
			// The new header gets the CGExternal stereotype found anywhere under the
			// simplified-model package.
			if(includeFile==null)
			{
				reporter.report("   Create includeFile " + includeFileName);
				IRPStereotype cgExternal = (IRPStereotype)cgSimplifiedModelPackage.findNestedElementRecursive("CGExternal", "Stereotype");
				includeFile = component.addFile(includeFileName);
				includeFile.setFileType("specification");
				includeFile.addSpecificStereotype(cgExternal);
			}
	
			IRPModelElement activeProject = simplifiedClass;
			// Climbs owners until the project is reached, because the Usage stereotype is looked
			// up in the project's PredefinedTypes package.
			while(!(activeProject instanceof IRPProject))
			{
				activeProject = activeProject.getOwner();
			}
			
			IRPStereotype usage = (IRPStereotype)activeProject.findNestedElement("PredefinedTypes", "Package").findNestedElement("Usage", "Stereotype");
			reporter.report("   Add usage Dependency from " + userClassName + " to " + includeFileName);
		
			IRPDependency dep = userFile.addDependencyTo(includeFile);
			dep.addSpecificStereotype(usage);
			
			// Any usageType other than "implementation", in any case, is stored as Specification.
			if(usageType.equalsIgnoreCase("implementation"))
			{
				dep.setPropertyValue("CG.Dependency.UsageType", "Implementation");
			}
			else
			{
				dep.setPropertyValue("CG.Dependency.UsageType", "Specification");
			}
			
			dep.setPropertyValue("CG.Dependency.IncludeStyle", includeStyle);
	
			if(order != null)
			{
				// If setting the sort-order property throws, the property is added to the
				// dependency as a String with the same value instead.
				try
				{
					dep.setPropertyValue("CG.Dependency.DpnSortOrder", order);
				} catch(Exception e)
				{
					dep.addProperty("CG.Dependency.DpnSortOrder", "String", order);
				}
			}
			
			// Adds the dependency to the user file's "specFragment".
			userFile.addModelElement(dep, "specFragment");
		} catch(Exception e)
		{
			reporter.report("   Exception while adding include" + includeFileName + " to class " + userClassName + ": " + e.getMessage(), true);
		}
	}	
	
	public static boolean hasBaseClass(IRPClass simplifiedClass, String baseClassName, Reporter reporter)
	{
		return hasBaseClass(simplifiedClass, baseClassName, true, reporter);
	}

	/**
	 * Compares the names of the class's generalizations with baseClassName and, when
	 * searchRecursive is set, goes depth-first into each base that is an IRPClass, returning true
	 * on the first match at any depth.
	 */
	public static boolean hasBaseClass(IRPClass simplifiedClass, String baseClassName, boolean searchRecursive, Reporter reporter)
	{
		reporter.report("Check " + simplifiedClass.getName() + " for base class " + baseClassName);
		
		@SuppressWarnings("unchecked")
		List<IRPGeneralization> baseClasses = simplifiedClass.getGeneralizations().toList();
		reporter.report("Found " + baseClasses.size() + " base classes " );
		for(IRPGeneralization bc: baseClasses)
		{
			reporter.report("Check Generatlization " + bc.getName() );
			if(bc.getName().equals(baseClassName))
			{
				reporter.report(simplifiedClass.getName() + " has base class " + baseClassName);
				return true;
			}
			else if(searchRecursive && bc.getBaseClass() instanceof IRPClass)
			{
				boolean foundBaseClass = hasBaseClass((IRPClass)bc.getBaseClass(), baseClassName, searchRecursive, reporter);
				if(foundBaseClass)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Replaces the first occurrence of the first character with its upper-case form, e.g. "timer"
	 * gives "Timer"; the character is used as a regular expression by replaceFirst, and an empty
	 * name throws StringIndexOutOfBoundsException.
	 */
	public static String getUpperCaseName(String name)
	{
		String firstLetter = name.substring(0, 1);
		return name.replaceFirst(firstLetter, firstLetter.toUpperCase());
	}

	/**
	 * Same as getUpperCaseName but lower-cases the first character, e.g. "Timer" gives "timer".
	 */
	public static String getLowerCaseName(String name)
	{
		String firstLetter = name.substring(0, 1);
		return name.replaceFirst(firstLetter, firstLetter.toLowerCase());
	}

	/**
	 * Sets the operation's spec and implementation writer-template properties to empty strings.
	 */
	public static void doNotGenerate(IRPOperation op)
	{
		op.setPropertyValue("CPP_CG.WriterTemplates.OperationSpec", "");
		op.setPropertyValue("CPP_CG.WriterTemplates.OperationImp", "");
	}

	/**
	 * Sets the class's spec and implementation writer-template properties to empty strings.
	 */
	public static void doNotGenerate(IRPClass cls)
	{
		cls.setPropertyValue("CPP_CG.WriterTemplates.ClassSpec", "");
		cls.setPropertyValue("CPP_CG.WriterTemplates.ClassImp", "");
	}

	
	/**
	 * Only acts when the GenerateOverrideKeyword property is exactly "True"; each "postdecl_kw]]"
	 * in the spec template is followed by " final" afterwards, and a second call appends it again.
	 */
	public static void setFinalKeyword(IRPOperation op)
	{
		if(op.getPropertyValue("RXF.Simplifier.GenerateOverrideKeyword").contentEquals("True"))
		{
			String opSpec = op.getPropertyValue("CPP_CG.WriterTemplates.OperationSpec");
			opSpec = opSpec.replace("postdecl_kw]]", "postdecl_kw]] final");
			op.setPropertyValue("CPP_CG.WriterTemplates.OperationSpec", opSpec);
		}
	}
	
	/**
	 * Same gate and replacement as setFinalKeyword, appending " override" instead.
	 */
	public static void setOverrideKeyword(IRPOperation op)
	{
		if(op.getPropertyValue("RXF.Simplifier.GenerateOverrideKeyword").contentEquals("True"))
		{
			String opSpec = op.getPropertyValue("CPP_CG.WriterTemplates.OperationSpec");
			opSpec = opSpec.replace("postdecl_kw]]", "postdecl_kw]] override");
			op.setPropertyValue("CPP_CG.WriterTemplates.OperationSpec", opSpec);
		}
	}
	
	public static void setMisraDeviation(IRPOperation operation, String misraRules, String misraDeviationID, String misraComment, Reporter reporter)
	{
		boolean prologAlreadyExisting = false;
		boolean epilogAlreadyExisting = false;
		
		reporter.report(" Add Misra Deviation for operation " + operation.getName());
		reporter.reportAnnotations(operation);
		
		reporter.report(" Iterate Annotations ");
		@SuppressWarnings("unchecked")
		List<IRPAnnotation> annos = operation.getAnnotations().toList();
		// Name checks ignore case, so an existing prolog or epilog with different capitalisation
		// also blocks adding a new one.
		for(IRPAnnotation anno: annos)
		{
			reporter.report("  Look at annotation " + anno.getName());
			if(anno.getName().equalsIgnoreCase("CGSpecificationProlog"))
			{
				prologAlreadyExisting = true;
				reporter.report("    ERROR: Specification Prolog already exists, do not add MISRA Deviation");
			}
			
			if(anno.getName().equalsIgnoreCase("CGSpecificationEpilog"))
			{
				epilogAlreadyExisting = true;
				reporter.report("    ERROR: Specification Epilog already exists, do not add MISRA Deviation");
			}			
			
		}

		
		
		IRPPackage cgSimplifiedModelPackage = SimplifierHelper.resolveCGSimplifiedModelPackage(operation);
		
		reporter.report("CGSimplifiedModelPackage " + cgSimplifiedModelPackage.getName());
		
		// Both new comments get the CGPrologEpilog stereotype with GenType "Specification".
		IRPStereotype cgPrologEpilogStereotype = (IRPStereotype)cgSimplifiedModelPackage.findNestedElementRecursive("CGPrologEpilog", "Stereotype");
		IRPTag genTypeTag = (IRPTag)cgPrologEpilogStereotype.findNestedElementRecursive("GenType", "Tag");

		reporter.report("Stereotype " + cgPrologEpilogStereotype.getName());
		
		
		
		if(!prologAlreadyExisting)
		{
			IRPComment specificationProlog = (IRPComment)operation.addNewAggr("Comment", "CGSpecificationProlog");
			
			specificationProlog.addSpecificStereotype(cgPrologEpilogStereotype);
			specificationProlog.setTagValue(genTypeTag, "Specification");	
			specificationProlog.setBody("/* @MISRA_" + misraRules + "=OFF " + misraDeviationID + ": " + misraComment + " */");
			reporter.report("    Added MISRA Deviation to Specification Prolog");
		}
		
		if(!epilogAlreadyExisting)
		{
			IRPComment specificationEpilog  = (IRPComment)operation.addNewAggr("Comment", "CGSpecificationEpilog");
			
			specificationEpilog.addSpecificStereotype(cgPrologEpilogStereotype);
			specificationEpilog.setTagValue(genTypeTag, "Specification");	
			specificationEpilog.setBody("/* @MISRA_" + misraRules + "=ON (end of " + misraDeviationID + ") */");
			reporter.report("    Added MISRA Deviation to Specification Epilog");
		}
	}
	
	/**
	 * Runs only when the user class has the ReplaceInBody stereotype; applies the search and
	 * replacement pairs from its Replacements tag to every operation body of the simplified class.
	 */
	public static void replaceInBody(IRPClassifier userClass, IRPClassifier simplifiedClass, Reporter reporter)
	{
		if(Helper.hasStereotype(userClass, "ReplaceInBody", reporter))
		{
			reporter.report(" Execute replacement in bodies for class " + userClass.getName(), true);
			Map<String, String> replacements = new HashMap<String, String>();
			
			// Each line holds a quoted search string followed by an optional quoted replacement
			Scanner scanner = new Scanner(userClass.getTag("Replacements").getValue());
			while(scanner.hasNextLine())
			{
				String line = scanner.nextLine();
				// Splits at the first quote, optional whitespace, quote sequence, then removes all
				// quotes. Example: "abc" "xyz" gives key abc and value xyz, and a line with only
				// "abc" maps abc to the empty string, deleting it.
				String[] pairs = line.split("\\\"\\s*\\\"", 2);
				// A repeated search string keeps the replacement from its last line.
				replacements.put(pairs[0].replace("\"", ""), pairs.length == 1 ? "" : pairs[1].replace("\"", ""));
			}
			scanner.close();
			
			@SuppressWarnings("unchecked")
			List<IRPOperation> operations = simplifiedClass.getOperations().toList();
			for(IRPOperation op: operations)
			{
				reporter.report("  Look at operation " + op.getName());
				String body = op.getBody();

				// HashMap order is unspecified, so when one replacement's output contains another
				// search string the result can depend on iteration order.
				for(Map.Entry<String, String> entry : replacements.entrySet())
				{
					body = body.replace(entry.getKey(),  entry.getValue());
				}
				
				op.setBody(body);
			}
	
		}
		
	}
}
