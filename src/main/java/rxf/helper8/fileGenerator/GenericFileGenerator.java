/*
 * Generates one file whose name and content come from properties derived from a short name: "Foo"
 * reads RXF.GeneratedFiles.FooFileName for the file name and RXF.GeneratedFiles.FooContent for the
 * text.
 */
package rxf.helper8.fileGenerator;

import com.telelogic.rhapsody.core.IRPApplication;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;

public class GenericFileGenerator extends AbstractFileGenerator {
	public final static String SVN_ID = "$Id: GenericFileGenerator.java 69403 2021-02-06 20:58:33Z devuser $";
	String fileName;
	String deployFileContentProperty;

	public GenericFileGenerator(IRPApplication rpyApplication, Reporter reporter, String name) {
		super(rpyApplication, reporter);
		this.fileName = activeConfiguration.getPropertyValue("RXF.GeneratedFiles." + name + "FileName");
		this.deployFileContentProperty = "RXF.GeneratedFiles." + name + "Content";
	}

	@Override
	protected String getFileName() {
		return fileName;
	}

	@Override
	protected String getFileContentProperty() {
		return deployFileContentProperty;
	}

	@Override
	protected String getErrorContent() {
		return "#error No RXF license found.\n";
	}

	@Override
	public boolean shouldGenerateConfigFile() {
		String deployRxfAndConfig = Helper.getPropertyValueIfExists(activeConfiguration,
				"RXF.Deployer.DeployRXFAndConfig", "ExecutableOnly");

		// The file is generated for any component when DeployRXFAndConfig is "Always", only for
		// executables when it is "ExecutableOnly", and deleted otherwise; the same rule decides
		// %RXFSourcePath%.
		if (deployRxfAndConfig.equalsIgnoreCase("Always")
				|| (activeComponent.getBuildType().equalsIgnoreCase("Executable")
						&& deployRxfAndConfig.equalsIgnoreCase("ExecutableOnly"))) {
			return true;
		}
		return false;
	}

}
