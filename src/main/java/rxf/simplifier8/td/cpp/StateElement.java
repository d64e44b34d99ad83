package rxf.simplifier8.td.cpp;

import com.telelogic.rhapsody.core.IRPGraphElement;

/**
 * This class represents a state element.
 */
class StateElement {
    /** The full name of the state. */
    String name;
    
    /** The linked IRPGraphElement. */
    IRPGraphElement graphState;
    
    /**
     * Construct, with the name and graph state.
     * @param name The full name of the state.
     * @param graphState The linked IRPGraphElement.
     */
    StateElement( String name, IRPGraphElement graphState ) {
        // Plain holder; name and graph element are kept as given without checks.
        this.name = name;
        this.graphState = graphState;
    }
}
