package rxf.simplifier8.shared;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPCodeGenSimplifiersRegistry;
import com.telelogic.rhapsody.core.RPUserPlugin;

import java.util.ArrayList;
import java.util.Collections;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;

/**********************************************************************
 * This is the base class for connecting all simplifiers.
 * @version $Revision: 69080 $
 *********************************************************************/
public abstract class AbstractSimplifiersConnector extends RPUserPlugin
{
	/** Subversion revision identifier */
	public static final String SVN_ID = "$Id: AbstractSimplifiersConnector.java 69080 2021-01-22 11:54:30Z jdoe $";

	/** The $rhapsody$ application object is stored here. */
	protected IRPApplication rpyApplication = null;

	/** After registering the Simplifiers with the GetCodeSimpRegistry 
	 * function, get the simplifiersRegistry pointer from the RPApplication
	 * and keep it in this place. */
	protected IRPCodeGenSimplifiersRegistry simplifiersRegistry = null;

	/** The standard reporter instance */
	protected Reporter reporter = null;


/**********************************************************************
 * Add your simplifiers here.
 *********************************************************************/
public abstract void connect();


/**********************************************************************
 * Disconnect all simplifiers.
 *********************************************************************/
public abstract void disconnect();


/**********************************************************************
 * Get the list of SVN revision texts.
 * @return the svnRevisionList
 *********************************************************************/
public abstract ArrayList<String> getSvnRevisionList();


/**********************************************************************
 * Get the latest revision from the list.
 * @return the latest revision as a string
 *********************************************************************/
private String getLatestSvnRevision()
{
	// Get the list of the SVN-revisions
	final ArrayList<String> revList = getSvnRevisionList();
	// The subclass's list is extended in place; a fixed list from getSvnRevisionList would make
	// add throw.
	revList.add(Helper.svnRevisionText(AbstractSimplifier.SVN_ID));
	revList.add(Helper.svnRevisionText(AbstractSimplifiersConnector.SVN_ID));
	revList.add(Helper.svnRevisionText(FrameworkNames.SVN_ID));
	// These files have no SVN_ID constant to refer to, so their identifier texts are given
	// literally and must be kept in step by hand.
	revList.add(Helper.svnRevisionText("$Id: SimplifierHelper.java 73558 2021-11-30 15:55:15Z jdoe $"));
	revList.add(Helper.svnRevisionText("$Id: SimplifierReporter.java 66767 2020-05-28 18:27:56Z jdoe $"));
	revList.add(Helper.svnRevisionText("$Id: Helper.java 73649 2021-12-07 11:14:00Z jdoe $"));
	revList.add(Helper.svnRevisionText("$Id: Reporter.java 72315 2021-09-16 14:06:49Z jdoe $"));

	// Identifiers from other packages are included so the reported revision covers everything
	// shipped with the plugin.
	revList.add(Helper.svnRevisionText("$Id: Launcher.java 67846 2020-10-02 16:15:23Z asmith $"));
	revList.add(Helper.svnRevisionText("$Id: FileGeneratorHelper.java 73291 2021-11-16 15:50:53Z jdoe $"));
	revList.add(Helper.svnRevisionText("$Id: AbstractFileGenerator.java 73364 2021-11-19 11:45:46Z jdoe $"));
	revList.add(Helper.svnRevisionText("$Id: DeployGenerator.java 73134 2021-11-10 21:09:07Z jdoe $"));
	revList.add(Helper.svnRevisionText("$Id: GenericFileGenerator.java 69403 2021-02-06 20:58:33Z jdoe $"));

	// Sort the list
	Collections.sort(revList);

	// return the last element of the array-list
	return revList.get(revList.size()-1);
}


/**********************************************************************
 * Get the text that begins every simplifier's output window message.
 * @return the reporter prefix
 *********************************************************************/
protected abstract String getReporterPrefix();


/**********************************************************************
 * This function is called when the plugin is loading.
 * @param rpyApp the Rhapsody application
 *********************************************************************/
public void RhpPluginInit(IRPApplication rpyApp) 
{
	// The application must be stored before the registry is read and before the reporter is built.
	rpyApplication = rpyApp;

	// Get the simplifier registry
	simplifiersRegistry = rpyApplication.getCodeGenSimplifiersRegistry();

	// Create standard Rhapsody reporter
	reporter = new SimplifierReporter(rpyApp, getReporterPrefix());

	// The reporter must exist before any message is written, so it is created first; connect()
	// runs last so that simplifiers see the registry and reporter.
	reporter.report("Initializing Plugin", true);
	reporter.report("Revision " + getLatestSvnRevision());

	// Connect all your simplifiers
	connect();
}


/**********************************************************************
 * This function is called when the plugin is unloading.
 * @return <b>true</b>, if cleanup is successful
 *********************************************************************/
public boolean RhpPluginCleanup()
{
	// The reporter is kept here because it is still used afterwards by RhpPluginFinalCleanup.
	reporter.report("RhpPluginCleanup was called");

	// These fields are cleared before disconnect(), so subclass disconnect implementations cannot
	// rely on them.
	rpyApplication = null;
	simplifiersRegistry = null;

	// disconnect all simpifiers
	disconnect();

	// Cleanup is always reported as successful, whatever disconnect did.
	return true;
}


/**********************************************************************
 * This function is called when the plugin is about to unload.
 *********************************************************************/
public void RhpPluginFinalCleanup()
{
	// Only a report is written here; nothing is released.
	reporter.report("RhpPluginFinalCleanup was called");
}


/**********************************************************************
 * This function is called when the user selects a menu item registered
 * by the plugin.
 * @param itemName the selected menu item name
 *********************************************************************/
public void OnMenuItemSelect(String itemName)
{
	// Menu selection, triggers and invocation from the browser are only logged; no action is
	// taken.
	reporter.report("OnMenuItemSelect was called");
}


/**********************************************************************
 * OnTrigger is called when a trigger event occurs in the loaded model.
 * @param strTriggerID the trigger
 *********************************************************************/
public void OnTrigger(String strTriggerID)
{
	// The trigger ID is not evaluated.
	reporter.report("OnTrigger was called");
}


/**********************************************************************
 * This function is called when the plugin is invoked from the browser.
 *********************************************************************/
public void RhpPluginInvokeItem()
{
	// Invocation has no effect beyond the report.
	reporter.report("RhpPluginInvokeItem was called");
}

} // End class AbstractSimplifiersConnector
