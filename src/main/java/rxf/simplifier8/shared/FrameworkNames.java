package rxf.simplifier8.shared;

import com.telelogic.rhapsody.core.IRPConfiguration;

import rxf.helper8.Reporter;

/**********************************************************************
 * Helper class for the naming of framework elements.
 * @version $Revision: 66767 $
 *********************************************************************/
public class FrameworkNames
{
	/** Subversion revision identifier. */
	public static final String SVN_ID =	"$Id: FrameworkNames.java 66767 2020-05-28 18:27:56Z jdoe $";

	/* Return this as an event for all interfaces delivering events */
	public String getEventName() { return "RXF::Event"; };
	/**
	 * Every pointer name is the base name with "*" appended, for example "RXF::Event" gives
	 * "RXF::Event*".
	 */
	public String getEventPointer() { return getEventName() + "*"; };
	
	/** Return this as a timeout event */
	public String getTimeoutEventName() { return "RXF::TimeoutEvent"; };
	/**
	 * The pointer name follows the base name, so changing the base name changes both.
	 */
	public String getTimeoutPointer() { return getTimeoutEventName() + "*"; };
	
	/** Return this as a reactive for all blocks */
	public String getReactiveName() { return "RXF::Reactive"; };
	/**
	 * This is built the same way, for example "RXF::Reactive*".
	 */
	public String getReactivePointer() { return getReactiveName() + "*"; };
	
	/** Return this as an active (or configurable) for all blocks */
	public String getActiveName() { return "RXF::Active"; };
	/**
	 * This gives "RXF::Active*".
	 */
	public String getActivePointer() { return getActiveName() + "*"; };
	
	/** Return this as an IOxfEventSender for all interfaces delivering events */
	public String getEventSenderName() { return "IOxfEventSender"; };
	/**
	 * This name has no namespace prefix, so the pointer is "IOxfEventSender*".
	 */
	public String getEventSenderPointer() { return getEventSenderName() + "*"; };

	/** Return this as an ErrorHandler for all interfaces delivering errors */
	public String getErrorName() { return "RXF::ErrorHandler"; };

	/** Return the correct set of names for this configuration */
	public static FrameworkNames getNameSet(final IRPConfiguration activeConfiguration, final Reporter reporter)
	{
		// Same set of names for all configurations
		return new FrameworkNames();
	}
}
