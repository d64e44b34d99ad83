/*
 * Registers with Rhapsody's external checker registry as soon as it is constructed, turning a
 * license failure message into an error-severity check on the project. The check runs with code
 * generation. It fails only for projects whose active component or configuration carries the RXF
 * stereotype, so unrelated models are not blocked. doExit disconnects it from the registry.
 */
package rxf.helper8.license;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPCollection;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.RPExternalCheck;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;

public class LicenseModelChecker extends RPExternalCheck {

    private Reporter reporter;
    private IRPApplication rpyApp;
    private String message;

    public LicenseModelChecker(String message, Reporter reporter, IRPApplication rpyApp) {

	this.message = message;
	this.reporter = reporter;
	this.rpyApp = rpyApp;

	connect(rpyApp.getExternalCheckerRegistry());
    }

    @Override
    public boolean getCompleteness() {
	return false;
    }

    @Override
    public String getDomain() {
	return "RXF";
    }

    @Override
    public String getSeverity() {
	return "Error";
    }

    @Override
    public boolean getShouldCallFromCG() {
	return true;
    }

    @Override
    public String getMetaclasses() {
	return "Project";
    }

    @Override
    public String getName() {
	// The license message also serves as the check's name, so it is the text users see in the
	// check results.
	return message;
    }

    @Override
    public void doExit() {
	disconnect();
    }

    private boolean activeComponentOrConfigurationHasRxfStereotype(IRPProject activeProject) {

	return Helper.hasStereotype(activeProject.getActiveComponent(), "RXF", reporter) || Helper.hasStereotype(activeProject.getActiveConfiguration(), "RXF", reporter);
    }

    // Fails when the active component or configuration uses RXF, or when that cannot be determined
    @Override
    public boolean check(IRPModelElement elem, IRPCollection failedElements) {

	boolean check = false;
	try {
	    if (!activeComponentOrConfigurationHasRxfStereotype(rpyApp.activeProject())) {
		check = true;
	    }
	} catch (Exception e) {
	    check = false;
	}

	if (!check) {
	    // The element being checked, which is a Project given the metaclass above, is recorded as
	    // the failed item.
	    failedElements.addItem(elem);
	}
	return check;
    }
}
