/*
 * Writes diagnostic text to the Rhapsody "Log" output window and filters it by a debug flag unless
 * the caller forces output. The flag becomes true at construction when the RXF_SIMPLIFIER_DEBUG
 * environment variable exists, and setDebugEnabled can later replace it from a configuration
 * property. The element-describing helpers build one line from names and metaclasses and send it
 * through report, so they print only while debugging. Exceptions go through the forced path
 * together with a stack trace from Helper. The static reportContents walks nested elements
 * depth-first and prints them as an indented tree.
 */
package rxf.helper8;

import com.telelogic.rhapsody.core.IRPAnnotation;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPStereotype;
import com.telelogic.rhapsody.core.IRPTag;

import java.util.List;

public class Reporter {
    public static final String SVN_ID = "$Id: Reporter.java 72315 2021-09-16 14:06:49Z jdoe $";


    protected String prefix;
    /**
     * Read by report(message) on every call; while false, only forced messages reach the output
     * window.
     */
    protected boolean debugEnabled = false;
    protected IRPApplication rpyApplication;

    public Reporter(IRPApplication rpyApp, String prefix) {
        this.rpyApplication = rpyApp;
        this.prefix = prefix;
        if (System.getenv("RXF_SIMPLIFIER_DEBUG") != null) {
            rpyApplication.writeToOutputWindow("Log", "Simplifier Debug messages enabled (environment variable RXF_SIMPLIFIER_DEBUG is defined).\n");
            debugEnabled = true;
        }

    }

    public void setDebugEnabled(IRPConfiguration activeConfiguration) {
        try {
            // Any value other than exactly "True" switches debugging off, even if the environment
            // variable turned it on, and the confirmation below then stays silent because report
            // already sees the new flag.
            this.debugEnabled = activeConfiguration.getPropertyValue("RXF.Simplifier.DebugEnabled").equals("True");
            report("Simplifier Debug messages enabled by property RXF::Simplifier::DebugEnabled.");
        } catch (Exception e){
            report("Exception while reading DebugEnabled property", true);
        }
    }

    public void report(String message, boolean alwaysReport) {
        // alwaysReport bypasses the debug flag; the exception reporters rely on this so that
        // errors are never filtered.
        if (alwaysReport || debugEnabled) {
            rpyApplication.writeToOutputWindow("Log", message + "\n");
        }
    }

    public void report(String message) {
        report(message, false);
    }


    /**
     * Helper function to report all NestedElements.
     *
     * @param element
     */
    public void reportNestedElementsRecursive(IRPModelElement element) {
        // Prints a header for the element, then one line per descendant from
        // getNestedElementsRecursive, all of it debug-only.
        reportElementWithMetaClass("   Get NestedElementsRecursive for", element);
        @SuppressWarnings("unchecked")
        List<IRPModelElement> nestedElements = element.getNestedElementsRecursive().toList();
        for (IRPModelElement nestedElement : nestedElements) {
            report("    Found Model Element " + nestedElement.getFullPathName() + " of Type " + nestedElement.getMetaClass());
        }
    }

    public void reportSimplifiedElement(String message, IRPModelElement userElement, IRPModelElement simplifiedElement) {
        try {
            String output = message + "   ";
            // Either element may be null and is then left out of the line; an exception thrown
            // while building the text, for example from an owner lookup, is reported instead.
            if (userElement != null) {
                output += userElement.getName() + " (" + userElement.getMetaClass() + ")"
                    + " in " + userElement.getOwner().getName() + " (" + userElement.getOwner().getMetaClass() + ")   ";
            }
            if (simplifiedElement != null) {
                output += "to " + simplifiedElement.getName() + " (" + simplifiedElement.getMetaClass() + ")"
                    + " in " + simplifiedElement.getOwner().getName() + " (" + simplifiedElement.getOwner().getMetaClass() + ") ";
            }
            // An empty line separates each simplification entry in the log.
            report("");
            report(output);
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void reportElementWithMetaClass(String message, IRPModelElement userElement) {
        try {
            String output = message + "   ";
            if (userElement != null) {
                output += userElement.getName() + " (" + userElement.getMetaClass() + ")";
            }
            report(output);
        } catch (Exception e) {
            reportException(e);
        }

    }

    public void reportException(Exception e) {
        reportException(e, null);
    }

    public void reportException(Exception e, IRPModelElement userElement) {
        String output = e.getClass() + " on '" + this;
        if (userElement != null) {
            output += " for " + userElement.getMetaClass() + " '" + userElement.getName() + "'";
        }
        output += " :" + e.getMessage();
        // Both the summary line and the full stack trace are forced, so they appear even with
        // debugging off.
        report(output, true);
        report(Helper.getExceptionTraceString(e), true);
    }

   
    public static void reportContents(IRPModelElement userElement, Reporter reporter)
	{
		reportContents(userElement, 0, reporter);
	}
	
	/**
	 * The depth is passed as indent; the root at indent 0 is labelled by getFullPathNameIn, and
	 * deeper elements by their plain name.
	 */
	private static void reportContents(IRPModelElement userElement, int indent, Reporter reporter)
	{	
		String indentStr = getElementReportingIndentString(indent);
				
		String str;
		
		str = userElement.getName();
		if (indent == 0) {
			str = userElement.getFullPathNameIn();
		}		
		
		str += " (" + userElement.getMetaClass() + ")";
		
		// Tags add their value, operations add their return type, and every stereotype is appended
		// to the same line.
		if (userElement instanceof IRPTag)	{
			str += " [" + ((IRPTag)userElement).getValue() + "]";
		}
		
		if (userElement instanceof IRPOperation) {	
			// fall back to the return type declaration when no return type element is set
			str += " [returns " + ((((IRPOperation)userElement).getReturns() != null) ? ((IRPOperation)userElement).getReturns().getName() : ((IRPOperation)userElement).getReturnTypeDeclaration() ) + "]";
		}
		
        @SuppressWarnings("unchecked")
        List<IRPStereotype> stereos = userElement.getStereotypes().toList();
        for (IRPStereotype stereo : stereos) {
            str += " [Stereotype " + stereo.getName() + "]";
        }
		
		// Each parent is printed before its children, so the output is in pre-order and follows
		// the order of getNestedElements.
		reporter.report(indentStr + str);
		
        @SuppressWarnings("unchecked")
        List<IRPModelElement> elements = userElement.getNestedElements().toList();
		for (IRPModelElement e : elements) {
			reportContents(e, indent + 1, reporter);
		}
	}

    /**
     * Indent 3 yields "| | |-": "| " for each outer level and "|-" for the last one; indent 0
     * yields an empty string for the root.
     */
    private static String getElementReportingIndentString(int indent) {
        String indentStr = "";
        for (int i = 0 ; i < indent ; i++ ) {
            if (i == (indent - 1)) {
                indentStr += "|-";
            } else {
                indentStr += "| ";
            }
        }
        return indentStr;
    }

    /**
     * For each annotation, lists its stereotypes with their getIsNewTerm result and full path; all
     * of this is debug-only.
     */
    public void reportAnnotations(IRPModelElement element) {
        @SuppressWarnings("unchecked")
        List<IRPAnnotation> annoList = element.getAnnotations().toList();
        for (IRPAnnotation anno : annoList) {
            report("  Look at annotation " +  anno.getName());
            @SuppressWarnings("unchecked")
            List<IRPStereotype> stereoList = anno.getStereotypes().toList();
            for (IRPStereotype stereotype : stereoList) {
                report("   Has stereotype " +  stereotype.getName() + " " + stereotype.getIsNewTerm() + " " +stereotype.getFullPathName());
            }
        }
    }
}
