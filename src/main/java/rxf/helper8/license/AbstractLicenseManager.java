/*
 * Base for the license strategies: it keeps the reporter and the Rhapsody application handle given
 * at construction, plus a message that subclasses fill while checking and that callers read back.
 */
package rxf.helper8.license;

import com.telelogic.rhapsody.core.IRPApplication;

import rxf.helper8.Reporter;

public abstract class AbstractLicenseManager {
    protected Reporter reporter;
    protected IRPApplication rpyApp;
    /**
     * Starts empty, so getLicenseMessage returns "" for any subclass that never sets it.
     */
    protected String licenseMessage = "";

    public AbstractLicenseManager(Reporter reporter,
	    IRPApplication rpyApp) {

	this.reporter = reporter;
	this.rpyApp = rpyApp;
    }

    public String getLicenseMessage() {
	return this.licenseMessage;
    }

    public abstract boolean isLicenseValid();

    public abstract void returnLicense();

    public abstract void showLicenceErrorMessageDialog();
}
