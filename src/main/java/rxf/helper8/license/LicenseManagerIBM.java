/*
 * Checks out a named Rhapsody license feature when constructed and records whether the add-on may
 * run; that needs both a successful checkout and a Develop or System Designer edition. The message
 * and the checker registration on failure follow the same pattern as the time-limited manager.
 * returnLicense checks the feature back in and marks it invalid. The feature name comes from the
 * factory, while the extension label shown in the dialog is fixed.
 */
package rxf.helper8.license;

import com.telelogic.rhapsody.core.IRPApplication;

import javax.swing.JOptionPane;

import rxf.helper8.Reporter;

public class LicenseManagerIBM extends AbstractLicenseManager {
    private LicenseModelChecker modelChecker = null;
    private final String EXTENSION;
    private final String FEATURE;
    private boolean featureValid = false;

    public LicenseManagerIBM(Reporter reporter, IRPApplication app, String feature) {
	super(reporter, app);
	this.reporter = reporter;
	this.FEATURE = feature;
	this.EXTENSION = "AUTOSAR";

	getLicense();
    }

    private void getLicense() {
	featureValid = false;
	try {
	    // An exception here, including one from getToolSet, lands in the catch, which adds
	    // Rhapsody's own last error text to the message; the text returned on success is only
	    // appended to the success message.
	    String result = rpyApp.rhpCheckoutLicense(FEATURE);
	    // Check Rhapsody edition and make sure we are allowed to run
	    String rpyEdition = rpyApp.getToolSet();
	    if ( (!rpyEdition.startsWith("Develop")) && (!rpyEdition.startsWith("System Designer")) ) {
		licenseMessage = "The SodiusWillert Addon license feature " + FEATURE + " is not compatible with the " + rpyEdition + " edition of Rhapsody.";
	    } else {
	    	licenseMessage = "License for feature " + FEATURE + " checked out. " + result;
		featureValid = true;
	    }
	} catch (Exception e) {
	    licenseMessage = "Could not checkout license for feature " + FEATURE + ": " + e.getMessage() + "\r\n" + rpyApp.getErrorMessage();
	}

	reporter.report(licenseMessage, true);

	// A checker is registered only for an invalid result, and at most one per instance.
	if ((!featureValid) && (modelChecker == null)) {
	    modelChecker = new LicenseModelChecker(licenseMessage, reporter, rpyApp);
	}
    }

    @Override
    public boolean isLicenseValid() {
	return this.featureValid;
    }

    @Override
    public void returnLicense() {
	// The flag is cleared before check-in, so isLicenseValid already answers false even if the
	// check-in call throws.
	this.featureValid = false;
	rpyApp.rhpCheckinLicense(FEATURE);
    }

    @Override
    public void showLicenceErrorMessageDialog() {
	try {
	    if (rpyApp.isRhapsodyCL() == 0) {
		final String	ibmMessage = "OOPS... We are sorry, but the profile for the Rhapsody " + EXTENSION + " Extension can not be loaded.\r\n"
			+ "\r\n"
			+ "This could be either because you do not have a valid license for it or because you exceeded the maximum number of concurrent users with this profile.\r\n"
			+ "\r\n"
			+ "Please consult your IT group that supports your installation, and/or your IBM contact.\r\n"
			+ "\r\n"
			+ "We hope that this can be resolved quickly and easily.";

		JOptionPane.showMessageDialog(null, ibmMessage, "Rhapsody " + EXTENSION + " Extension License Error", JOptionPane.WARNING_MESSAGE);
		
	    }
	} catch (Exception e) {
	    // Ignored
	}
    }
}
