/*
 * Produces deploy.options from the RXF.Deployer.DeployConfigFileContent property, inheriting the
 * deploy.bat generator's IDE project prompt, enable rule, empty license-error content and silent
 * deletion.
 */
package rxf.helper8.fileGenerator.Deployer;

import com.telelogic.rhapsody.core.IRPApplication;

import rxf.helper8.Reporter;

public class DeployConfigGenerator extends DeployGenerator {
	public DeployConfigGenerator(IRPApplication rpyApplication, Reporter reporter) {
		super(rpyApplication, reporter);
	}

	@Override
	protected String getFileName() {
		return "deploy.options";
	}

	@Override
	protected String getFileContentProperty() {
		return "RXF.Deployer.DeployConfigFileContent";
	}

}
