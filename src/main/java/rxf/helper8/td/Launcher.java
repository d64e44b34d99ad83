/*
 * Rhapsody plugin that starts the external Target Debugger executable from the RXF release
 * directory of the active configuration when its menu item is selected. RhpPluginInit must run
 * first, because it supplies the application handle and the reporter that OnMenuItemSelect uses.
 * The trigger and invoke callbacks do nothing.
 */
package rxf.helper8.td;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.RPUserPlugin;

import java.io.File;
import java.io.IOException;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;

public class Launcher extends RPUserPlugin {

	public	static	final	String SVN_ID = "$Id: Launcher.java 67846 2020-10-02 16:15:23Z jdoe $";

	private IRPApplication rpyApp = null;
	private Reporter reporter;

	public void RhpPluginInit(IRPApplication rpyApp) {
		this.rpyApp = rpyApp;
		reporter = new Reporter(rpyApp, "TDL");
	}

	public boolean RhpPluginCleanup() {
		// Release resources
		rpyApp = null;

		return true;
	}

	public void RhpPluginFinalCleanup() {
	}

	public void OnMenuItemSelect(String menuItem) {
 
		IRPConfiguration activeConfiguration = rpyApp.activeProject().getActiveConfiguration();
		String command;
		String callParams = "";
		
		// For animation configurations the debugger gets -x with the model's XML file, named from
		// the component and configuration names with spaces turned into underscores. For example,
		// component My Comp and configuration Debug give My_Comp_Debug.xml in the save unit's
		// directory.
		if ((Helper.hasStereotype(activeConfiguration, "RXFAnimation", reporter)) || (Helper.hasStereotype(activeConfiguration, "RXFAnimationMultiTarget", reporter))) {
			callParams = "-x \"" +
				rpyApp.activeProject().getSaveUnit().getCurrentDirectory() + "\\" +
				rpyApp.activeProject().getActiveComponent().getName().replace(" ", "_") + "_" +
				rpyApp.activeProject().getActiveConfiguration().getName().replace(" ", "_") + ".xml" +
				"\"";
		}

		String releasePath = Helper.resolveRXFPath(activeConfiguration, reporter);
		command = "\"" + releasePath + "\\Tools\\TargetDebugger\\bin\\TargetDebugger.exe\" " + callParams;
		reporter.report(command);

		try {
			rpyApp.writeToOutputWindow("Log", "Start UML Target Debugger: " + command);
			// The debugger's bin folder is used as its working directory, and the started process
			// is not waited on.
			Runtime.getRuntime().exec(command, null, new File(releasePath + "\\Tools\\TargetDebugger\\bin"));
		} catch (IOException e) {
			rpyApp.writeToOutputWindow("Log", "Could not start UML Target Debugger: " + Helper.getExceptionTraceString(e));
			e.printStackTrace();
		}
	}

	public void OnTrigger(String trigger) {
	}

	public void RhpPluginInvokeItem() {
	}
}
