/*
 * Needs no checkout or release; apart from its constant answer, its only behaviour is a warning
 * dialog that shows the current license message.
 */
package rxf.helper8.license;

import com.telelogic.rhapsody.core.IRPApplication;

import javax.swing.JOptionPane;

import rxf.helper8.Reporter;

/*
 * License manager that always reports a valid license.
 */
public class LicenseManagerEUS extends AbstractLicenseManager {

    public LicenseManagerEUS(Reporter reporter, IRPApplication rpyApp) {
	super(reporter, rpyApp);
    }

    @Override
    public boolean isLicenseValid() {
	return true;
    }

    @Override
    public void returnLicense() {
	// Intentionally empty, nothing to return here...
    }

    @Override
    public void showLicenceErrorMessageDialog() {
	try {
	    // The dialog appears only when isRhapsodyCL returns 0, and any failure while asking or
	    // showing is swallowed, so the warning can never abort the caller.
	    if (rpyApp.isRhapsodyCL() == 0) {
		JOptionPane.showMessageDialog(null, getLicenseMessage(),
			"SodiusWillert Add-On License Error", JOptionPane.WARNING_MESSAGE);

	    }
	} catch (Exception ex) {
	    // Ignored
	}
    }
}
