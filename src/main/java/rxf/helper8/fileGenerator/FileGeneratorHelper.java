/*
 * A Rhapsody plugin that regenerates RXF files when triggered. Initialization creates the reporter
 * and license manager and warns if the license is invalid. Each trigger on a component or
 * configuration with the RXF stereotype rebuilds the generator list. It holds one generic
 * generator per name in two comma-separated properties, then the deploy script and deploy options
 * generators. With a valid license each generator writes or deletes its file by its own rule;
 * otherwise each writes its error content.
 */
package rxf.helper8.fileGenerator;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.RPUserPlugin;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.helper8.fileGenerator.Deployer.DeployConfigGenerator;
import rxf.helper8.fileGenerator.Deployer.DeployGenerator;
import rxf.helper8.license.AbstractLicenseManager;
import rxf.helper8.license.LicenseManager;

public class FileGeneratorHelper extends RPUserPlugin {
	public final static String SVN_ID = "$Id: FileGeneratorHelper.java 73291 2021-11-16 15:50:53Z devuser $";

	private IRPApplication rpyApplication = null;
	protected Reporter reporter = null;
	private AbstractLicenseManager licenseManager;

	private List<AbstractFileGenerator> fileGenerators;

	@Override
	public void RhpPluginInit(IRPApplication rpyApplication) {
		this.rpyApplication = rpyApplication;
		reporter = new Reporter(rpyApplication, "File Generator: ");
		reporter.report("Plugin Init");
		licenseManager = LicenseManager.getInstance(reporter, rpyApplication);
		if (!licenseManager.isLicenseValid()) {
			licenseManager.showLicenceErrorMessageDialog();
		}
	}

	@Override
	public boolean RhpPluginCleanup() {
		reporter.report("Plugin Cleanup");
		this.rpyApplication = null;
		return true;
	}

	@Override
	public void RhpPluginFinalCleanup() {
		reporter.report("Plugin Final Cleanup");
	}

	@Override
	public void RhpPluginInvokeItem() {
	}

	@Override
	public void OnMenuItemSelect(String menuItem) {
		reporter.report("Tool menu selection");
	}

	@Override
	public void OnTrigger(String trigger) {
		if (!Helper.activeComponentOrConfigurationHasRxfStereotype(rpyApplication.activeProject(), reporter)) {
			return;
		}
		reporter.report("Run File Generator", true);
		// The list is rebuilt on each trigger, so property changes since the last run and the
		// current active component are picked up.
		this.fileGenerators = resolveFileGenerators();
		// Adding default RXF files
		this.fileGenerators.add(new DeployGenerator(rpyApplication, reporter));
		this.fileGenerators.add(new DeployConfigGenerator(rpyApplication, reporter));
		// The license is checked again here rather than relying on the result from initialization.
		boolean isLicenseValid = this.licenseManager.isLicenseValid();
		if (isLicenseValid) {
			generateConfigFiles();
		} else {
			generateLicenseErrorConfigFiles();
			reporter.report(this.licenseManager.getLicenseMessage(), true);
		}
		reporter.report("", true);
	}

	public List<AbstractFileGenerator> resolveFileGenerators() {
		IRPConfiguration activeConfiguration = rpyApplication.activeProject().getActiveConfiguration();
		List<AbstractFileGenerator> generators = new ArrayList<>();
		try {
			// Each property is read in its own try, so a failure on the first still lets the
			// second be processed; any exception is reported as the property not existing.
			addFilesToGenerator(generators,
					activeConfiguration.getPropertyValue("RXF.GeneratedFiles.StandardFilesRXF"));
		} catch (Exception e) {
			reporter.report("Property RXF.GeneratedFiles.StandardFilesRXF not existing");
		}
		try {
			addFilesToGenerator(generators, activeConfiguration.getPropertyValue("RXF.GeneratedFiles.StandardFiles"));
		} catch (Exception e) {
			reporter.report("Property RXF.GeneratedFiles.StandardFiles not existing");
		}
		return generators;
	}

	private void addFilesToGenerator(List<AbstractFileGenerator> generators, String files) {
		if (files.isEmpty()) {
			return;
		}
		// Names are split on commas without trimming, so "A,B" adds generators for A and B, each
		// reading its own FileName and Content properties; an empty property adds none.
		for (String name : files.split(",")) {
			generators.add(new GenericFileGenerator(rpyApplication, reporter, name));
			reporter.report("added File " + name + " to Generated Files");
		}
	}

	private void generateConfigFiles() {
		for (AbstractFileGenerator generator : fileGenerators) {
			if (generator.shouldGenerateConfigFile()) {
				generator.generateFile();
			} else {
				generator.deleteFile();
			}
		}
	}

	private void generateLicenseErrorConfigFiles() {
		// There is no shouldGenerateConfigFile check here: each generator, even one whose file
		// would otherwise be deleted, writes its error content.
		fileGenerators.forEach(generator -> generator.generateLicenseErrorFile());
	}

	public void showMessage(String message) {
		JOptionPane.showMessageDialog(null, message);
	}

}
