package rxf.simplifier8.td.cpp;

import com.telelogic.rhapsody.core.IRPOperation;

/**
 * Represents a triggered operation of the Rhapsody model.
 */
class TriggeredOperation {
    /** The full name of the triggered operation. */
    String name;
    
    /** The IRPOperation object of the Rhapsody model. */
    IRPOperation operation;
    
    /**
     * Construct, with name and IRPOperation object.
     * @param name The full name of the triggered operation.
     * @param operation The Rhapsody IRPOperation object of the Rhapsody model.
     */
    TriggeredOperation( String name, IRPOperation operation ) {
        // Plain holder pairing the full operation name with its model object; neither value is
        // checked.
        this.name = name;
        this.operation = operation;
    }
}
