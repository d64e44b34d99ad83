package rxf.simplifier8.shared;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPCodeGenSimplifiersRegistry;
import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.RPCodeGenSimplifier;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.helper8.license.AbstractLicenseManager;
import rxf.helper8.license.LicenseManager;

/**********************************************************************
 * This is the base class for Rhapsody 8 simplifers.
 * @version $Revision: 73558 $
 *********************************************************************/
public abstract class AbstractSimplifier extends RPCodeGenSimplifier
{
	/** Subversion revision identifier */
	public static final String SVN_ID = "$Id: AbstractSimplifier.java 73558 2021-11-30 15:55:15Z jdoe $";

	/** A pointer to the predefined $rhapsody$ application object. */
	protected final IRPApplication rpyApplication;


	/** The active project instance. */
	protected IRPProject activeProject = null; 

	/** The active component instance. */
	protected IRPComponent activeComponent = null; 

	/** The active configuration instance. */
	protected IRPConfiguration activeConfiguration = null; 

	/** Model uses no framework flag. */
	protected boolean isNoFramework = false;

	/** Model uses RXF framework flag. When <b>false</b>, the simplifier will skip all actions. */
	protected boolean isRxfFramework = false;

	/** Model uses test conductor. */
	protected boolean isTestConductor = false;

	/** The build type is "Executable". */
	protected boolean isExecutable = false;

	/** The component or configuration has an "RXFAnimation" stereotype. */
	protected boolean isAnimated = false;

	/** Specifies if OORTX is used. */
	protected boolean isOORTX = false;

	/** The license manager */
	private AbstractLicenseManager licenseManager;

	/** Is license valid? */
	private boolean licenseValid = false;

	/** Names of framework elements. */
	protected FrameworkNames frameworkNames = null;

	/** The simplifier registry. */
	protected IRPCodeGenSimplifiersRegistry simplifiersRegistry = null;

	/** Standard reporter instance. */
	protected Reporter reporter = null;


/**********************************************************************
 * Constructor.
 * @param rpyApp the $rhapsody$ application object pointer
 * @param reporter the reporter instance
 *********************************************************************/
public AbstractSimplifier(final IRPApplication rpyApp, final Reporter reporter)
{
	// The license manager is fetched once here; its validity is checked only in
	// beginSimplification, so licenseValid stays false until that runs.
	rpyApplication = rpyApp;
	this.reporter = reporter;
	licenseManager = LicenseManager.getInstance(reporter, rpyApplication);
}


//+----+-----------+-----------------------------------------------------/
/* 5  ! Abstract  ! doesApplyFor                                         /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * Does this simplifier apply for the given element?
 * @param modelElement the element to be simplified
 * @return <b>true</b>, if simplifier applies for given element
 *********************************************************************/
protected abstract boolean doesApplyFor(final IRPModelElement modelElement);


//+----+-----------+-----------------------------------------------------/
/* 6  ! Concrete  ! onBeginSimplification                                /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * The inheriting class implements all actions that have to be done
 * before simplification starts.
 * @throws Exception if simplification failed
 *********************************************************************/
protected void onBeginSimplification() throws Exception { }


//+----+-----------+-----------------------------------------------------/
/* 7  ! Concrete  ! onAbortSimplification                                /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * The inheriting class implements all actions that have to be done
 * in case simplification was aborted.
 * @throws Exception if simplification failed
 *********************************************************************/
protected void onAbortSimplification() throws Exception { }


//+----+-----------+-----------------------------------------------------/
/* 8  ! Concrete  ! onExitSimplification                                 /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * The inheriting class implements all actions that have to be done
 * in case simplification was exited.
 * @throws Exception if simplification failed
 *********************************************************************/
protected void onExitSimplification() throws Exception { }


//+----+-----------+-----------------------------------------------------/
/* 9  ! Concrete  ! onEndSimplification                                  /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * The inheriting class implements all actions that have to be done
 * in case simplification was ended.
 * @throws Exception if simplification failed
 *********************************************************************/
protected void onEndSimplification() throws Exception { }


//+----+-----------+-----------------------------------------------------/
/* 10 ! Concrete  ! onPostSimplification                                 /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * The inheriting class implements all actions that have to be done
 * after simplification ended.
 * @param modelElement the element on which simplification applies
 * @param mainSimplifiedElement the main simplified element
 * @param simplificationType the type of simplification
 * @throws Exception if simplification failed
 *********************************************************************/
protected void onPostSimplification(final IRPModelElement modelElement, final IRPModelElement mainSimplifiedElement, final String simplificationType) throws Exception { }


//+----+-----------+-----------------------------------------------------/
/* 11 ! Concrete  ! onSimplify                                           /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * The inheriting class implements all actions that have to be done
 * to simplify an element.
 * @param modelElement the element on which simplification applies
 * @param mainSimplifiedElement the owner of the simplified element
 * @param simplificationType the type of simplification
 * @throws Exception if simplification failed
 *********************************************************************/
protected void onSimplify(final IRPModelElement modelElement, final IRPModelElement mainSimplifiedElement, final String simplificationType) throws Exception { }


//*********************************************************************/
//* PUBLIC METHODS                                                    */
//*********************************************************************/


//+----+-----------+-----------------------------------------------------/
/* 0  ! Public    ! beginSimplification                                  /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * This function is invoked at the beginning of simplification.
 *********************************************************************/
public void beginSimplification()
{
	try
	{
		// Any of these calls may throw or yield null; the catch below reports it and the flags
		// then keep their previous values.
		activeProject = rpyApplication.activeProject();
		activeComponent = activeProject.getActiveComponent();
		activeConfiguration = activeProject.getActiveConfiguration();

		// Setup debug mode based on configuration
		reporter.setDebugEnabled(activeConfiguration);

		// Check if OXF-Framework applies
		isNoFramework =
			Helper.hasStereotype(activeProject.getActiveComponent(), "NoFramework", reporter) ||
			Helper.hasStereotype(activeProject.getActiveConfiguration(), "NoFramework", reporter);
		// Every later hook and the simplify and postSimplify paths are skipped while this is
		// false, so the remaining checks only run for RXF models.
		isRxfFramework = Helper.activeComponentOrConfigurationHasRxfStereotype(activeProject, reporter);

		// Build type, animation, test conductor, OORTX and naming are only refreshed for RXF
		// models; for other models they keep whatever an earlier run set.
		if (isRxfFramework)
		{
			// Get information about build type
			isExecutable = activeComponent.getBuildType().equalsIgnoreCase("Executable");

			// Check if "RXF-Animation" applies
			isAnimated =
				Helper.hasStereotypeStartsWith(activeComponent, "RXFAnimation", reporter) ||
				Helper.hasStereotypeStartsWith(activeConfiguration, "RXFAnimation", reporter);

			// Check if test conductor monitoring applies
			isTestConductor =
				Helper.hasStereotypeStartsWith(activeComponent, "RXFMonitorForTC", reporter) ||
				Helper.hasStereotypeStartsWith(activeConfiguration, "RXFMonitorForTC", reporter);

			// Check if OORTX is used
			isOORTX = activeConfiguration.getPropertyValue("RXF.DeployerFolders.RTOS").contains("OORTX");

			// Get naming of framework elements
			frameworkNames = FrameworkNames.getNameSet(activeConfiguration, reporter);

			// Check license
			licenseValid = licenseManager.isLicenseValid();

			// Just do it if license is valid
			if (licenseValid)
			{
				// Do custom implementation
				onBeginSimplification();
			}
			else
			{
				// Report license issue
				reporter.report(licenseManager.getLicenseMessage(), true);
			}
		}
	}
	catch (final Exception e)
	{
		// Failures are reported rather than rethrown so that the registry is still notified below.
		reporter.report("Could not perform simplification:"
				+ "\n" + Helper.getExceptionTraceString(e), true);
		reporter.reportException(e);
	}
	// The registry is notified on every path, including failure and non-RXF models; skipping it
	// would leave the registry waiting for this simplifier.
	if (simplifiersRegistry != null)
	{
		simplifiersRegistry.notifySimplificationDone();
	}
}


//+----+-----------+-----------------------------------------------------/
/* 1  ! Public    ! doAbort                                              /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * This function is invoked when simplification is aborted.
 *********************************************************************/
public void doAbort()
{
	// The hook's exceptions are caught so that the completion notice below is always sent.
	reporter.report(this + ": aborting simplification.");
	try {
		this.onAbortSimplification();
	}
	catch (final Exception e) {
		reporter.reportException(e);
	}
	if (simplifiersRegistry != null)
	{
		simplifiersRegistry.notifySimplificationDone();
	}
}


//+----+-----------+-----------------------------------------------------/
/* 2  ! Public    ! doExit                                               /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * This function is invoked upon exit.
 *********************************************************************/
public void doExit()
{
	// The same pattern as doAbort applies: the hook's failure must not prevent the notification.
	reporter.report(this + ": exiting simplification.");
	try {
		this.onExitSimplification();
	}
	catch (final Exception e) {
		reporter.reportException(e);
	}
	if (simplifiersRegistry != null)
	{
		simplifiersRegistry.notifySimplificationDone();
	}
}


//+----+-----------+-----------------------------------------------------/
/* 3  ! Public    ! endSimplification                                    /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * This function is invoked at the end of simplification.
 *********************************************************************/
public void endSimplification()
{
	// No license or framework check is made here, so onEndSimplification runs even for non-RXF
	// models or without a valid license.
	try {
		this.onEndSimplification();
	}
	catch (final Exception e) {
		reporter.reportException(e);
	}
	if (simplifiersRegistry != null)
	{
		simplifiersRegistry.notifySimplificationDone();
	}
}


//+----+-----------+-----------------------------------------------------/
/* 4  ! Public    ! postSimplify                                         /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * This function is invoked after simplification.
 * @param modelElement the element on which simplification applies
 * @param mainSimplifiedElement the main simplified element
 * @param simplificationType the type of simplification
 *********************************************************************/
public void postSimplify(final IRPModelElement modelElement,
                         final IRPModelElement mainSimplifiedElement,
                         final String simplificationType)
{
	// The element filter is evaluated first and outside the try, so an exception from doesApplyFor
	// escapes and skips the registry notification.
	if (this.doesApplyFor(modelElement))
	{
		// Both the RXF flag and the license must hold; otherwise the call silently does nothing
		// apart from notifying the registry.
		if (isRxfFramework)
		{
			try {
				// Just do it if license is valid
				if (licenseValid)
				{
					// Inject customer specific implementation
					reporter.reportSimplifiedElement("postSimplify " + simplificationType, modelElement, mainSimplifiedElement);
					// A failure here is reported against modelElement and "Finished postSimplify"
					// is then not printed.
					this.onPostSimplification(modelElement, mainSimplifiedElement, simplificationType);
					reporter.report("Finished postSimplify");
				}
			}
			catch (final Exception e) {
				// The exception is reported with the element so that the output identifies which
				// element failed.
				reporter.reportException(e, modelElement);
			}
		}
	}
	if (simplifiersRegistry != null)
	{
		simplifiersRegistry.notifySimplificationDone();
	}
}


//+----+-----------+-----------------------------------------------------/
/* 5  ! Public    ! simplify                                             /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * This function is invoked with the user element as the argument and
 * should return a simplified element for this user element.
 * @param userElement a model element
 * @param simplifiedElementOwner the owner of the simplified element
 * @param simplificationType the type of simplification
 *********************************************************************/
public void simplify(final IRPModelElement userElement,
                     final IRPModelElement simplifiedElementOwner,
                     final String simplificationType)
{
	// Unlike postSimplify, no license check is made here; onSimplify runs for any applicable
	// element of an RXF model.
	if (this.doesApplyFor(userElement))
	{
		if (isRxfFramework)
		{
			try {
				reporter.reportSimplifiedElement("simplify " + simplificationType, userElement, simplifiedElementOwner);
				// When onSimplify throws, the finish message is skipped but the registry is still
				// notified.
				this.onSimplify(userElement, simplifiedElementOwner, simplificationType);
				reporter.report("Finished simplify");
			}
			catch (final Exception e) {
				reporter.reportException(e, userElement);
			}
		}
	}
	// This runs after every call, whether or not the element applied.
	if (simplifiersRegistry != null)
	{
		simplifiersRegistry.notifySimplificationDone();
	}
}


//+----+-----------+-----------------------------------------------------/
/* 6  ! Public    ! connect                                              /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * Invoked when the CodeGenSimplifierRegistry (CGSR)
 * needs to connect the simplifier.
 * @param registry the simplifier registry pointer
 * @return <b>true</b>, if connect was successful
 *********************************************************************/
@Override
public boolean connect(final IRPCodeGenSimplifiersRegistry registry)
{
	// The registry is stored only on success; with a failed connect it stays null and all
	// notifySimplificationDone calls are skipped.
	final boolean connected = super.connect(registry);
	if (connected)
	{
		simplifiersRegistry = registry;
	}
	// The class name from toString identifies which simplifier connected in the output.
	reporter.report(" " + this + ": " + (connected ? "connected." : "failed to connect!"));
	return connected;
}


//+----+-----------+-----------------------------------------------------/
/* 7  ! Public    ! disconnect                                           /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * Invoked when the CodeGenSimplifierRegistry (CGSR)
 * needs to disconnect the simplifier.
 * @return <b>true</b>, if disconnect was successful
 *********************************************************************/
@Override
public boolean disconnect()
{
	// simplifiersRegistry is not cleared here, so notifications can still be sent after a
	// disconnect.
	final boolean ans = super.disconnect();
	reporter.report(" " + this + ": " + (ans ? "disconnected." : "failed to disconnect!"));
	return ans;
}


//+----+-----------+-----------------------------------------------------/
/* 8  ! Public    ! toString                                             /
//+----+-----------+-----------------------------------------------------/
/**********************************************************************
 * Get the name of the class.
 *********************************************************************/
@Override
public String toString()
{
	// The runtime subclass name is returned, so messages from this base class name the concrete
	// simplifier.
	return this.getClass().getName();
}

} // End of class AbstractSimplifier
