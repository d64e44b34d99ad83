package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPEvent;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;

import rxf.helper8.Reporter;
import rxf.simplifier8.shared.FrameworkNames;
import rxf.simplifier8.shared.SimplifierHelper;

/**
 * Post-processes generated C++ model elements for events and receptions. Settings are held in
 * static fields, so the last constructed handler decides them for every caller.
 */
public class EventHandler {
    
	public static final String SVN_ID = "$Id: EventHandler.java 71928 2021-08-19 09:34:12Z devuser1 $";
	
	/**
	 * Used for printing to Rhapsody output window.
	 */
	private Reporter reporter;
	
	/**
	 * Static, shared by all instances and read by the static name helpers below.
	 */
	public static boolean receptionsAsOperations;
	public static String  receptionPrefix;
	public static boolean eventNamesUpperCase;

    /**
     * Constructor
     * 
     * @param reporter :
     *            Used for printing to Rhapsody output window.
     */
    public EventHandler(Reporter reporter, boolean aReceptionsAsOperations, String aReceptionPrefix) {
        super();
        this.reporter = reporter;
        receptionsAsOperations = aReceptionsAsOperations;
        receptionPrefix = aReceptionPrefix;
        
        // An empty or blank prefix switches naming to upper-case event classes and lower-case
        // receptions; any other prefix keeps event names unchanged. A null prefix throws here.
        eventNamesUpperCase = aReceptionPrefix.trim().isEmpty(); // True if Prefix is empty
        
        reporter.report("ReceptionsAsOperations = " + receptionsAsOperations, true);
        reporter.report("ReceptionPrefix = "        + receptionPrefix);
    }

    /**
     * 
     * @param userElement
     * @param simplifiedClass
     * @param names
     */
	public void handleTriggeredOperation(IRPOperation userElement,
			IRPClass simplifiedClass, FrameworkNames names) {

		// Rename attribute <name>_id to ID and initialize it in the header file
		IRPAttribute eventIdAttribute = (IRPAttribute) simplifiedClass
				.findNestedElement(SimplifierHelper.getLowerCaseName(simplifiedClass
						.getName())
						+ "_id", "Attribute");

		// The attribute is assumed to exist; if no "<lowercase class name>_id" attribute is found,
		// this throws.
		eventIdAttribute.setName("ID");

		initializeStaticConstAttributeInHeader(eventIdAttribute);

		// An empty implementation template keeps the attribute out of the implementation file,
		// since it is initialized in the header.
		eventIdAttribute.setPropertyValue("CPP_CG.WriterTemplates.AttributeImp", "");

        //
        // Constructor sets the id via setId(ID) and initializes the event base class
        //

		IRPOperation constructor = (IRPOperation) simplifiedClass
				.findNestedElement(simplifiedClass.getName(), "Operation");

		String body = constructor.getBody();

		// Any setId(...) call is rewritten to use the ID constant; the greedy pattern runs to the
		// last ')' on the line.
		body = body.replaceAll("setId\\(.*\\)", "setId(ID)").trim();

		constructor.setBody(body);

		// The previous initializer is discarded, so the constructor only initializes the event
		// base class.
		constructor.setInitializer(names.getEventName() + "()");

	}


    /**
     * 
     * @param userEvent
     * @param simplifiedEvent
     * @param names
     * @param isAnimated
     */
	public void handleEvent(IRPEvent userEvent, IRPClass simplifiedEvent, FrameworkNames names, boolean isAnimated) {
	    
	    // Renaming comes first so the ClassSpec edit and constructor lookup below use the final
	    // class name.
	    makeEventClassUpperCase(simplifiedEvent);
        
	    // Events to be animated: 
	    // Add #define name(args) name_withSource(args, (ReactivePointer)this)
        if (isAnimated) {
            int count = userEvent.getArguments().getCount();
            
            String args = "";
            String haveArgs = "";
            // For 3 arguments this builds "ARG0,ARG1,ARG2" and haveArgs becomes ", "; with none,
            // both stay empty so the macro has no stray comma.
            for (int i = 0; i < count; i++) {
                
                if (i == 0) {
                    args = args + "ARG0";
                    haveArgs = ", ";
                } else {
                    args = args + (",ARG" + i);
                }
            }
            
            // Example with an empty prefix, event evStart, one argument: "#define evstart(ARG0)
            // evstart_withSource(ARG0, (<ReactivePointer>)this)", using the name helpers' case
            // conversion.
            String define = "#define " + getReceptionName(userEvent.getName(),false)  + "(" + args + ") " 
                + getReceptionName(userEvent.getName(),true) + "(" + args + haveArgs + "(" + names.getReactivePointer() + ")this)"; 
            
            String classSpec = simplifiedEvent.getPropertyValue("CPP_CG.WriterTemplates.ClassSpec");
            
            // Inserts the define ahead of the $body placeholder, leaving the placeholder for later
            // expansion.
            classSpec = classSpec.replace("$body", define +"\n$body");
            
            simplifiedEvent.setPropertyValue("CPP_CG.WriterTemplates.ClassSpec", classSpec);
        }

		//
		// Receptions
		//
		if ( useLocalEvent(userEvent) && receptionsAsOperations)
		{
			//
			// modify the "event class constructor" to get a destination
			//
			//     setDestination(destination);
			//
			reporter.report("Look at " + userEvent.getFullPathName() + " ( " + userEvent.getMetaClass() + " )" );
			// Looks up the constructor by the class name as renamed above.
			IRPOperation constructor = (IRPOperation) simplifiedEvent.findNestedElement(simplifiedEvent.getName(), "Operation");
			IRPArgument destination = constructor.addArgument("destination");
			destination.setDeclaration( names.getReactivePointer() );

			String body = constructor.getBody() + "\nsetDestination(destination);";
			constructor.setBody(body);

			//
			// make the operator new private...
			//
			reporter.report(" make operator new private");
			// An operator new with no generated implementation is added as private.
			IRPOperation operatorNew = simplifiedEvent.addOperation("operator new");
			operatorNew.setVisibility("private");
			operatorNew.setReturnTypeDeclaration("void *");
			operatorNew.setPropertyValue("CPP_CG.WriterTemplates.OperationImp", "");
			IRPArgument operatorNewArg = operatorNew.addArgument("objectSize");
			operatorNewArg.setTypeDeclaration("const std::size_t");

		} else {
			// Events without the local-event handling keep the base instance-count handling.
			ClassHandler.handleBaseNumberOfInstances(userEvent, simplifiedEvent, "CG.Event.BaseNumberOfInstances",reporter);
		}

	}

	
	
	
	/**
	 * 
	 * @param id
	 */
	private void initializeStaticConstAttributeInHeader(IRPAttribute id) {
		// Initializes by assignment in the header, as a static const member needs.
		id.setPropertyValue("CPP_CG.Attribute.AttributeInitializationFile","Specification");
		id.setPropertyValue("CPP_CG.Attribute.InitializationStyle","ByAssignment");
	}

	
	
	/**
	 * Convenience method to call <code>{@link #getEventName(String)}</code>
	 * @param simplifiedEventClass
	 */
	public static void makeEventClassUpperCase(IRPClass simplifiedEventClass) {
	    simplifiedEventClass.setName(getEventName(simplifiedEventClass.getName()));
	}
	
	/**
	 * Get Upper Case Name or return input eventName, depending on "eventNamesUpperCase"
	 * @param eventName
	 * @return
	 */
	public static String getEventName(String eventName) {
        if (eventNamesUpperCase) {
            return SimplifierHelper.getUpperCaseName(eventName);
        }
	    return eventName;
	}

    /**
     * Get Lower Case Name or the name with the reception prefix, depending on "eventNamesUpperCase";
     * "_withSource" is appended if animated
     * @param receptionName
     * @param isAnimated
     * @return
     */
    public static String getReceptionName(String receptionName, boolean isAnimated) {
        // Must match the name rule in getEventName so macros and receptions line up.
        if (eventNamesUpperCase) {
            receptionName = SimplifierHelper.getLowerCaseName(receptionName);
        } else {
            receptionName = receptionPrefix + receptionName;
        }
        
        if (isAnimated) {
            receptionName += "_withSource";
        }
        return receptionName;
    }
    
    
    /**
     * Check whether the event is message class or not.
     * 
     * @param userEvent
     * @return true if LocalEvent
     */
    static boolean useLocalEvent(IRPModelElement userEvent) {

        // Only argument-free events whose DeleteAfterConsumption property is "False" (any case)
        // qualify.
        if (   ( userEvent instanceof IRPEvent )
                &&       userEvent.getPropertyValue("CG.Event.DeleteAfterConsumption").equalsIgnoreCase("False")
                && ( (IRPEvent) userEvent ).getArguments().toList().isEmpty() 
                ) {
            return true;
        }

        return false;
    }


}
