/*
 * Cleans up the generated relation-initialisation operations of a simplified package class.
 * handlePackage checks each operation of the class. Those named "initRelations", or ending in
 * "_initRelations" or "_OMCreateInstances", are passed to ReactiveBuilderHandler for the removal
 * of deprecated calls from their bodies and annotations.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;

import java.util.List;

import rxf.helper8.Reporter;

/**
 * Class for package specific modifications (method {@link #handlePackage(IRPPackage, IRPClass)}).
 */
public class PackageHandler {

    public static final String SVN_ID = "$Id: PackageHandler.java 69363 2021-02-04 10:43:57Z devuser2 $";

    /**
     * Used for printing to Rhapsody output window.
     */
    private Reporter reporter;
    
    /**
     * Constructor
     * 
     * @param reporter
     *            Used for printing to Rhapsody output window.
     */
    public PackageHandler(Reporter reporter) {
        super();
        this.reporter = reporter;
    }
    
    /**
     * 
     * @param userPackage
     * @param simplifiedPackage
     */
    public void handlePackage(IRPPackage userPackage, IRPClass simplifiedPackage) {
            
        reporter.report("Handle Package: " + userPackage.getName());

        List<IRPOperation> operations = simplifiedPackage.getOperations().toList();
        for ( IRPOperation op : operations ) {
            reporter.report(" Look at "+op.getName());
            
            // The try sits inside the loop, so an exception on one operation is reported and the
            // remaining operations are still processed.
            try {
                // "initRelations" must match exactly, while the suffix checks also catch prefixed
                // names such as "X_initRelations".
                if ( op.getName().equals("initRelations") || 
                        op.getName().endsWith("_initRelations")    || 
                        op.getName().endsWith("_OMCreateInstances")) {
                    ReactiveBuilderHandler.removeDeprecatedCallsFromBodyAndAnnotations(op, reporter);
                }
            }  catch (Exception e) {
                reporter.report("  Exception while processing Operation "+op.getName()+": "+e.getMessage());
            }       
        }
    }
}
