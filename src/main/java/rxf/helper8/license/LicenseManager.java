/*
 * Picks one license strategy for the whole process and caches it: the first call decides by
 * whether a resource is found on the reporter's class path. Later calls return that same object
 * whatever arguments they pass.
 */
package rxf.helper8.license;

import com.telelogic.rhapsody.core.IRPApplication;

import java.io.InputStream;

import rxf.helper8.Reporter;

public class LicenseManager {
    private static AbstractLicenseManager instance;

    public static synchronized AbstractLicenseManager getInstance(Reporter reporter,
	    IRPApplication rpyApp) {

	InputStream input = reporter.getClass().getResourceAsStream("/rxf/helper8/id");
	boolean isSoftwareAddonLicence = false;
	// Only the presence of the resource matters; its content is never read.
	boolean isAutosarAddonLicence = (input != null);

	if (instance == null) {
	    if (isSoftwareAddonLicence) {
		instance = new LicenseManagerIBM(reporter, rpyApp, "FeatureNameSoftwareAddon");
	    } else if (isAutosarAddonLicence) {
		 instance = new LicenseManagerIBM(reporter, rpyApp, "RPUAutosarEXT");
	    } else {
		instance = new LicenseManagerEUS(reporter, rpyApp);
	    }
	}
	return instance;
    }

}
