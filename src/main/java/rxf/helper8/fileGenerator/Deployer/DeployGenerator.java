/*
 * Produces deploy.bat from the RXF.Deployer.DeployFileContent property when the deployer is
 * enabled, for executables or for libraries set to deploy on their own. Before reading content it
 * makes sure an IDE project is configured, offering a file chooser that stores the chosen path as
 * a property. Deletion is silent, and the license-error file is empty.
 */
package rxf.helper8.fileGenerator.Deployer;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.helper8.fileGenerator.AbstractFileGenerator;

public class DeployGenerator extends AbstractFileGenerator {
	public final static String SVN_ID = "$Id: DeployGenerator.java 73134 2021-11-10 21:09:07Z devuser $";

	public DeployGenerator(IRPApplication rpyApplication, Reporter reporter) {
		super(rpyApplication, reporter);
	}

	@Override
	protected String getFileName() {
		return "deploy.bat";
	}

	@Override
	protected String getFileContentProperty() {
		return "RXF.Deployer.DeployFileContent";
	}

	@Override
	protected String getContent() {
		// The prompt must run before super.getContent(), because a property set in the dialog is
		// read back by the macro expansion there for %IDEProjectPath%.
		showDialogIfIDEProjectNotValid();
		return super.getContent();
	}

	@Override
	protected String getErrorContent() {
		return "";
	}

	@Override
	public void deleteFile() {
		try {
			// Files.delete throws when the file is absent; that and any other IOException are
			// swallowed without a report, unlike the base class overload.
			Files.delete(this.getPath());
		} catch (IOException e) {
		}
	}

	@Override
	public boolean shouldGenerateConfigFile() {
		boolean enabled = activeConfiguration.getPropertyValue("RXF.Deployer.Enabled").equalsIgnoreCase("True");
		boolean isExecutable = activeComponent.getBuildType().equalsIgnoreCase("Executable");
		boolean deploySingleLibrary = activeConfiguration.getPropertyValue("RXF.Deployer.EnableDeploySingleLibrary")
				.equalsIgnoreCase("True");
		// Requires RXF.Deployer.Enabled "True" plus either an executable build type or
		// single-library deployment; an executable with the deployer disabled gets its file
		// deleted.
		if (enabled && (isExecutable || deploySingleLibrary)) {
			return true;
		}
		return false;
	}

	public void showDialogIfIDEProjectNotValid() {
		if (!Helper.activeComponentOrConfigurationHasRxfStereotype(rpyApplication.activeProject(), reporter)) {
			return;
		}
		if (!validateIDEProject()) {
			JFileChooser ideChooser = new JFileChooser();
			File projectFolder = new File(rpyApplication.activeProject().getSaveUnit().getCurrentDirectory());
			ideChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			ideChooser.setCurrentDirectory(projectFolder);
			ideChooser.setDialogTitle("Choose IDE Project file or Directory");
			ideChooser.setVisible(true);
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Supported IDE Project Extensions", "uvprojx",
					"ewp", "vcxproj", "project", "xml");
			ideChooser.setFileFilter(filter);
			if (ideChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				File ideProject = ideChooser.getSelectedFile();
				if (ideProject.exists()) {
					// The relative path is stored only when the configuration's save unit is
					// writable (isReadOnly() returns 0); otherwise the property stays unset.
					if (rpyApplication.activeProject().getActiveConfiguration().getSaveUnit().isReadOnly() == 0) {
						rpyApplication.activeProject().getActiveConfiguration().setPropertyValue(
								"RXF.Deployer.IDEProject", Helper.getRelativePath(projectFolder, ideProject));
					} else {
						JOptionPane.showMessageDialog(null,
								"Your active configuration is readOnly. Please change to read / write.");
					}
				} else {
					JOptionPane.showMessageDialog(null, "Invalid IDE Project File");
				}
			}
		}
		// Checked again so that a cancelled dialog, a nonexistent selection or a read-only
		// configuration still ends with a report.
		if (!validateIDEProject()) {
			reporter.report(
					"No valid IDE Project selected. Please set Property   RXF::Deployer::IDEProject"
							+ "\n to a valid Project Path, relative to your Rhapsody Project",
					true);
		}
	}

	private boolean validateIDEProject() {
		boolean ideProjectFileValid = false;
		try {
			IRPConfiguration activeConfiguration = rpyApplication.activeProject().getActiveConfiguration();

			String ideProject = activeConfiguration.getPropertyValue("RXF.Deployer.IDEProject");
			boolean useTemplateProject = activeConfiguration.getPropertyValue("RXF.Deployer.UseTemplateProject")
					.equalsIgnoreCase("true");

			// Only presence is checked: any non-empty IDEProject value or UseTemplateProject
			// "true" counts as valid; an exception from the lookup is reported and counts as
			// invalid.
			if (!ideProject.isEmpty() || useTemplateProject) {
				ideProjectFileValid = true;
			}
		} catch (Exception e) {
			reporter.reportException(e);
		}
		return ideProjectFileValid;
	}
}
