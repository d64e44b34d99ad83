/*
 * Grants the license only before a fixed expiry moment and only on the Develop or System Designer
 * editions of Rhapsody, and works out the result once, when the singleton is built. The outcome
 * and a message explaining it are reported at once. On failure a model checker is registered, so
 * the message also appears as a check error.
 */
package rxf.helper8.license;

import com.telelogic.rhapsody.core.IRPApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import rxf.helper8.Reporter;

/*
 * License manager that only grants a license before EXPIRY_DATE.
 */
public class LicenseManagerDate extends AbstractLicenseManager {
    private static LicenseManagerDate instance;
    private LicenseModelChecker modelChecker = null;
    private static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static Date EXPIRY_DATE;
    private boolean licenseValid = false;

    private LicenseManagerDate(Reporter reporter, IRPApplication rpyApp) {
	super(reporter, rpyApp);
	try {
	    // The format has no zone field, so the text is parsed in the JVM's default time zone.
	    EXPIRY_DATE = DATEFORMAT.parse("2022-01-01 00:00");
	} catch (ParseException e) {
	    EXPIRY_DATE = new Date(2022, 1, 1, 0, 0);
	}
	getLicense();
    }

    public static synchronized AbstractLicenseManager getInstance(Reporter reporter, IRPApplication app) {
	if (instance == null) {
	    instance = new LicenseManagerDate(reporter, app);
	}
	return instance;
    }

    private void getLicense() {
	licenseValid = false;

	Date now = new Date();
	// The comparison is strict: at exactly the expiry minute the license is already refused.
	if (now.before(EXPIRY_DATE)) {
	 // Check Rhapsody edition and make sure we are allowed to run
	 	String rpyEdition = rpyApp.getToolSet();
	 	// Editions are matched by prefix, so any toolset name that starts with either string
	 	// passes.
	 	if ((!rpyEdition.startsWith("Develop")) && (!rpyEdition.startsWith("System Designer"))) {
	 	    licenseMessage = "LICENSE ERROR: The SodiusWillert add-on is not compatible with the " + rpyEdition
	 		    + " edition of Rhapsody.";
	 	} else {
	 	    licenseMessage = "Please note: This version of the SodiusWillert add-on has a time limited license and will stop working on "
	 		    + DATEFORMAT.format(EXPIRY_DATE) + ".";
	 	    licenseValid = true;
	 	}
	} else {
	    licenseMessage = "LICENSE ERROR: This version of the SodiusWillert add-on only allows usage before "
		    + DATEFORMAT.format(EXPIRY_DATE) + ".";
	}

	reporter.report(licenseMessage, true);

	// A checker is registered only when the license is invalid, so a valid license adds nothing to
	// the check registry.
	if ((!licenseValid) && (modelChecker == null)) {
	    modelChecker = new LicenseModelChecker(licenseMessage, reporter, rpyApp);
	}
    }

    @Override
    public boolean isLicenseValid() {
	return licenseValid;
    }

    @Override
    public void returnLicense() {
	// Intentionally empty, nothing to return here...
    }

    @Override
    public void showLicenceErrorMessageDialog() {
	// Intentionally empty
    }
}
