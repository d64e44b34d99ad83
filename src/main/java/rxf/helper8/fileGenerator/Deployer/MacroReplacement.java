/*
 * Expands %Name% placeholders in generated file content with values from the active project, its
 * configuration's properties, the Rhapsody installation and environment variables. replaceMacros
 * computes every value up front, even for placeholders the content lacks, then substitutes each by
 * literal text replacement in a fixed order. The private resolvers each read one or two properties
 * and map them to a string; library paths come from walking the active component's dependencies
 * transitively.
 */
package rxf.helper8.fileGenerator.Deployer;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.IRPDependency;
import com.telelogic.rhapsody.core.IRPModelElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;

public class MacroReplacement {

	public static String replaceMacros(String content, IRPApplication rpyApplication, Reporter reporter) {
		IRPComponent activeComponent = rpyApplication.activeProject().getActiveComponent();
		IRPConfiguration activeConfiguration = rpyApplication.activeProject().getActiveConfiguration();
		String projectPath = rpyApplication.activeProject().getCurrentDirectory();
		String rxfPath = Helper.resolveRXFPath(activeConfiguration, reporter);
		// Each replace is literal, not regex, and covers every occurrence; a placeholder without a
		// resolver here stays in the text unchanged.
		content = content.replace("%JavaPath%", resolveJavaPath(rpyApplication));
		content = content.replace("%RXFPath%", rxfPath);
		content = content.replace("%RXFSourcePath%", resolveRXFSourcePath(activeComponent, activeConfiguration, rxfPath));
		content = content.replace("%ComponentPath%", activeConfiguration.getPath(1));
		content = content.replace("%ComponentName%", activeComponent.getName());
		content = content.replace("%Libraries%", resolveLibraryPaths(activeComponent, activeConfiguration, reporter));
		content = content.replace("%ProjectPath%", projectPath);
		content = content.replace("%OpenIDEProject%", resolveOpenIDEProject(activeConfiguration));
		content = content.replace("%RTOS%", resolveRTOS(activeConfiguration));
		content = content.replace("%Target%", resolveTarget(activeConfiguration));
		content = content.replace("%TemplateProjectPath%",
				resolvePath(rpyApplication, "RXF.Deployer.TemplateProject", reporter));
		content = content.replace("%TemplateDestinationFolderPath%",
				resolvePath(rpyApplication, "RXF.Deployer.TemplateDestinationFolder", reporter));
		content = content.replace("%IDEProjectPath%", resolvePath(rpyApplication, "RXF.Deployer.IDEProject", reporter));
		content = content.replace("%IDEWorkspacePath%",
				resolvePath(rpyApplication, "RXF.Deployer.IDEWorkspace", reporter));
		content = content.replace("%RXF_CI_BUILD_DEFINE%", resolveCIBuildDefine());
		return content;
	}

	private static CharSequence resolveCIBuildDefine() {
		// Either environment variable being set, with any value, emits the define; otherwise the
		// placeholder becomes an empty string.
		if (System.getenv("WST_CI_BUILD") != null || System.getenv("RXF_CI_BUILD") != null) {
			return "#define RXF_CI_BUILD";
		}
		return "";
	}

	private static String resolvePath(IRPApplication rpyApplication, String property, Reporter reporter) {
		String path = rpyApplication.activeProject().getActiveConfiguration().getPropertyValue(property);
		// An empty property stays empty and an absolute one is returned as is; a relative one such
		// as "..\ide\app.ewp" is joined to the project directory and canonicalized, which resolves
		// the "..".
		if (!path.isEmpty() && !new File(path).isAbsolute()) {
			path = rpyApplication.activeProject().getCurrentDirectory() + "\\" + path;
			try {
				path = new File(path).getCanonicalPath();
			} catch (IOException e) {
				// no error message, the non-canonical path is kept
			}
		}
		return path;
	}

	private static String resolveOpenIDEProject(IRPConfiguration activeConfiguration) {
		boolean openIDEProject = activeConfiguration.getPropertyValue("RXF.Deployer.OpenIDEProject").equalsIgnoreCase("True");
		boolean testConductor = activeConfiguration
				.getPropertyValueConditional("RXF.DeployerFolders.Monitor", null, null).equalsIgnoreCase("TestConductor");
		// Yields "true" only when opening is enabled and the Monitor property is not
		// TestConductor.
		return openIDEProject && !testConductor ? "true" : "false";
	}

	private static String resolveRXFSourcePath(IRPComponent activeComponent, IRPConfiguration activeConfiguration, String rxfPath) {
		String deployRxfAndConfig = Helper.getPropertyValueIfExists(activeConfiguration,
				"RXF.Deployer.DeployRXFAndConfig", "ExecutableOnly");

		// "Always" yields the RXF Source folder for any component, "ExecutableOnly" only for
		// executables, and any other value gives "NoRXF".
		if (deployRxfAndConfig.equalsIgnoreCase("Always") || (activeComponent.getBuildType().equalsIgnoreCase("Executable")
				&& deployRxfAndConfig.equalsIgnoreCase("ExecutableOnly"))) {
			return rxfPath + "\\Source";
		}
		return "NoRXF";
	}

	private static String resolveRTOS(IRPConfiguration activeConfiguration) {
		// The property is split on underscores: "A_B" gives RTOS "A" and target "B", "A" alone
		// gives "A" for both, and "A_B_C" gives "A" for both, since only a two-part value supplies
		// a separate target.
		String[] adapters = activeConfiguration.getPropertyValue("RXF.DeployerFolders.RTOS").split("_");
		return adapters[0];
	}

	private static String resolveTarget(IRPConfiguration activeConfiguration) {
		String[] adapters = activeConfiguration.getPropertyValue("RXF.DeployerFolders.RTOS").split("_");
		if (adapters.length == 2) {
			return adapters[1];
		} else {
			return adapters[0];
		}
	}

	public String relativize(String path, String basePath) {
		return Paths.get(basePath).relativize(Paths.get(path)).toString();
	}

	private static String resolveJavaPath(IRPApplication rpyApplication) {
		String applicationRoot = rpyApplication.getIniFileParameterValue("General", "APPLICATION_ROOT");
		String javaPath = applicationRoot + "\\jdk\\jre\\bin";
		// The jre_x86 folder wins when it exists; the jdk\jre\bin fallback is returned without
		// checking that it exists.
		if (new File(applicationRoot + "\\jre_x86\\bin").exists()) {
			javaPath = applicationRoot + "\\jre_x86\\bin";
		}
		return javaPath;
	}

	private static String resolveLibraryPaths(IRPComponent activeComponent, IRPConfiguration activeConfiguration,
			Reporter reporter) {
		Set<IRPComponent> dependantComponents = getDependentComponents(activeComponent, new HashSet<IRPComponent>());
		Map<String, String> libraryFolders = new HashMap<String, String>();

		// Only library components take part, each searched for a configuration named like the
		// active one. A match whose EnableDeploySingleLibrary is not "True" adds its directory as
		// a map key, so two libraries sharing a directory keep only one name; no match is reported
		// as an error.
		for (IRPComponent comp : dependantComponents) {
			if (comp.getBuildType().equalsIgnoreCase("library")) {
				boolean configFound = false;
				for (IRPConfiguration config : (List<IRPConfiguration>) comp.getConfigurations().toList()) {
					if (config.getName().equals(activeConfiguration.getName())) {
						configFound = true;

						if (!config.getPropertyValue("RXF.Deployer.EnableDeploySingleLibrary").equalsIgnoreCase("True")) {
							String configDirectory = config.getPath(1);
							libraryFolders.put(configDirectory, comp.getName());
						}
					}
				}

				if (configFound == false) {
					reporter.report("\tERROR: No matching Configuration called \"" + activeConfiguration.getName()
							+ "\" found under Component " + comp.getName(), true);
				}
			}
		}
		return getValueAsStringValue(libraryFolders);
	}

	private static Set<IRPComponent> getDependentComponents(IRPComponent component, Set<IRPComponent> componentList) {
		// Recursion continues only when add returns true, so a component reached twice or through
		// a cycle is visited once and the walk terminates; the starting component appears only if
		// a cycle leads back to it.
		for (IRPDependency dependency : (List<IRPDependency>) component.getDependencies().toList()) {
			IRPModelElement modelElement = dependency.getDependsOn();
			if (modelElement instanceof IRPComponent) {
				if (componentList.add((IRPComponent) modelElement)) {
					getDependentComponents((IRPComponent) modelElement, componentList);
				}
			}
		}
		return componentList;
	}

	/**
	 * Produces "dir1;name1;dir2;name2" with no trailing separator, in the HashMap's unspecified
	 * order; a null or empty map gives an empty string.
	 */
	public static String getValueAsStringValue(Map<String, String> value) {
		StringBuffer stringValue = new StringBuffer();
		if (value != null) {
			Iterator<String> iter = value.keySet().iterator();
			while (iter.hasNext()) {
				String currentKey = iter.next();
				stringValue.append(currentKey);
				stringValue.append(";");
				stringValue.append(value.get(currentKey));
				if (iter.hasNext()) {
					stringValue.append(";");
				}
			}
		}
		return stringValue.toString();
	}

}
