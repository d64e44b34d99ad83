package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPOperation;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.shared.SimplifierHelper;

public class FlowPortHandler {
	public static final String SVN_ID = "$Id: FlowPortHandler.java 71653 2021-07-28 13:11:37Z devuser1 $";
	
	/**
	 * Used for printing to Rhapsody output window.
	 */
	private Reporter reporter;

    /**
     * Constructor
     * 
     * @param reporter :
     *            Used for printing to Rhapsody output window.
     */
    public FlowPortHandler(Reporter reporter) {
        super();
        this.reporter = reporter;
    }
    
    /**
     * 
     * @param userElement
     * @param simplifiedClass
     */
	public void handleFlowPorts(IRPClassifier userElement,
			IRPClass simplifiedClass) {
		//
		// Handle flow ports...
		//  SetValue assigns a size to an int loop counter;
		//  replace it with a uint32_t and use size() instead of getCount()
		//
		if ( simplifiedClass.getName().endsWith("_SP_C") ) {
			SimplifierHelper.addIncludeDependency(userElement, simplifiedClass,"RXF_FlowPortMacros", "Specification", reporter);
			List<IRPOperation> ops = simplifiedClass.getOperations().toList();
			for ( IRPOperation o : ops ) {
				if ( o.getName().equals("SetValue") ) {

					String body = o.getBody();

					// Replacements are literal, so they only apply when the generated text matches
					// exactly, spacing included.
					body = body.replace("int i = 0 ;", "uint32_t i = 0U;");
					body = body.replace(".getCount()", ".size()");

					// remove the "if(i < ...) {...}" block
					body = body.replaceAll(".*if\\(i < [^}]*}\r?\n","");

					o.setBody(body);
				}
			}
		}
	}

}
