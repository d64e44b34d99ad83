/*
 * Exercises FileGeneratorHelper's trigger, which writes deploy.bat, deploy.options and
 * RXF_Config.h into the active configuration's directory of an ExampleModel rooted in a temporary
 * folder. model and plugin build the model and an initialized plugin; path, read and write address
 * files by joining a configuration's path and a name with a backslash; component adds a component
 * with one configuration. Each test runs OnTrigger, sometimes several times on one plugin, and
 * checks file contents, timestamps or presence and the application's output. Properties set on the
 * configuration between triggers steer which files are written and what their macros expand to.
 */
package rxf.helper8.fileGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.StubElement;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rxf.example.ExampleModel;
import rxf.helper8.Reporter;
import rxf.helper8.license.LicenseManagerIBM;

public class FileGeneratorHelperTest {
	/**
	 * Generated files end with the system line separator, while their inner lines end with "\n".
	 */
	private static final String NL = System.lineSeparator();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ExampleModel model() throws IOException {
		// Canonical, so expected paths built from the project directory match the written ones.
		ExampleModel model = new ExampleModel(tmp.getRoot().getCanonicalPath());
		// a relative IDE project, so no file chooser opens
		model.configuration.setPropertyValue("RXF.Deployer.IDEProject", "IDE\\App.uvprojx");
		return model;
	}

	private FileGeneratorHelper plugin(ExampleModel model) {
		FileGeneratorHelper plugin = new FileGeneratorHelper();
		// RhpPluginInit hands the plugin its application; OnTrigger is only called after it.
		plugin.RhpPluginInit(model.application);
		return plugin;
	}

	private static Path path(IRPConfiguration configuration, String name) {
		return Paths.get(configuration.getPath(1) + "\\" + name);
	}

	private static String read(IRPConfiguration configuration, String name) throws IOException {
		return new String(Files.readAllBytes(path(configuration, name)));
	}

	private static void write(IRPConfiguration configuration, String name, String text) throws IOException {
		Files.createDirectories(path(configuration, name).getParent());
		Files.write(path(configuration, name), text.getBytes());
	}

	private static IRPConfiguration component(ExampleModel model, String name, String buildType, String configuration) {
		IRPComponent component = (IRPComponent) model.project.addNewAggr("Component", name);
		((StubElement) component).set("buildType", buildType);
		return (IRPConfiguration) component.addNewAggr("Configuration", configuration);
	}

	/** C1: the trigger writes deploy.bat, deploy.options and the standard file, every macro expanded. */
	@Test
	public void triggerWritesDeployFilesAndStandardFiles() throws IOException {
		ExampleModel m = model();
		plugin(m).OnTrigger("");

		String project = m.project.getCurrentDirectory();
		String rxf = project + File.separator + "RXF";
		String config = m.configuration.getPath(1);
		// No jre_x86 folder exists here, so the expected Java is jdk\jre\bin under the tool's
		// root; macrosFollowTheirRules covers the other case.
		String java = m.application.getIniFileParameterValue("General", "APPLICATION_ROOT") + "\\jdk\\jre\\bin";
		assertEquals("@echo off\n" + java + "\\java.exe -jar \"" + rxf + "\\Tools\\Deployer.jar\" \"" + config
				+ "\\deploy.options\"" + NL, read(m.configuration, "deploy.bat"));
		// The relative IDE project from model() comes out resolved against the project directory,
		// and Libraries is empty because the component depends on nothing.
		assertEquals("RXF=" + rxf + "\\Source\nRTOS=OORTX\nTarget=Cortex\nLibraries=\nIDEProject=" + project
				+ "\\IDE\\App.uvprojx\nOpenIDEProject=true\nComponent=App\nProject=" + project + NL,
				read(m.configuration, "deploy.options"));
		String header = read(m.configuration, "RXF_Config.h");
		assertTrue(header, header.startsWith("#define RXF_MS_PER_TICK 10\n"));
		// No "%" left means every macro in the header template was expanded.
		assertFalse(header, header.contains("%"));
	}

	@Test
	public void unchangedFileIsNotRewritten() throws IOException {
		ExampleModel m = model();
		FileGeneratorHelper plugin = plugin(m);
		plugin.OnTrigger("");
		// An old timestamp that any rewrite would replace.
		FileTime old = FileTime.fromMillis(1000000000L);
		// RXF_Config.h ends with a macro that expands to nothing here
		for (String name : new String[] { "deploy.options", "RXF_Config.h" }) {
			Files.setLastModifiedTime(path(m.configuration, name), old);
		}

		// Same inputs again: the plugin compares the new content with each file and leaves the
		// file untouched, logging "Nothing changed".
		plugin.OnTrigger("");
		for (String name : new String[] { "deploy.options", "RXF_Config.h" }) {
			assertEquals(name, old, Files.getLastModifiedTime(path(m.configuration, name)));
			assertTrue(m.application.output.toString().contains("Nothing changed. Not updating " + name));
		}
	}

	/** A library gets no files unless deployed on its own; Always brings the RXF files back. */
	@Test
	public void libraryFilesFollowDeploySettings() throws IOException {
		ExampleModel m = model();
		((StubElement) m.component).set("buildType", "library");
		for (String name : new String[] { "deploy.bat", "deploy.options", "RXF_Config.h" }) {
			write(m.configuration, name, "old");
		}
		FileGeneratorHelper plugin = plugin(m);
		// A library that is not deployed on its own loses all three seeded files.
		plugin.OnTrigger("");
		for (String name : new String[] { "deploy.bat", "deploy.options", "RXF_Config.h" }) {
			assertFalse(name, Files.exists(path(m.configuration, name)));
		}
		assertTrue(m.application.output.toString()
				.contains("RXF_Config.h for component App was deleted, because this component is no RXF Executable."));

		// Deployed on its own, a library gets deploy.bat and an options file with RXF=NoRXF, but
		// still no RXF_Config.h.
		m.configuration.setPropertyValue("RXF.Deployer.EnableDeploySingleLibrary", "True");
		plugin.OnTrigger("");
		assertTrue(Files.exists(path(m.configuration, "deploy.bat")));
		assertTrue(read(m.configuration, "deploy.options").startsWith("RXF=NoRXF\n"));
		assertFalse(Files.exists(path(m.configuration, "RXF_Config.h")));

		// Always brings the RXF source path and the config header back for the same library.
		m.configuration.setPropertyValue("RXF.Deployer.DeployRXFAndConfig", "Always");
		plugin.OnTrigger("");
		assertTrue(read(m.configuration, "deploy.options")
				.startsWith("RXF=" + m.project.getCurrentDirectory() + File.separator + "RXF\\Source\n"));
		assertTrue(Files.exists(path(m.configuration, "RXF_Config.h")));
	}

	@Test
	public void invalidLicenceWritesErrorContents() throws Exception {
		ExampleModel m = model();
		FileGeneratorHelper plugin = plugin(m);
		// The private licenseManager is swapped through reflection for one whose feature checkout
		// fails in this model, so the trigger takes its license-failure path.
		Field field = FileGeneratorHelper.class.getDeclaredField("licenseManager");
		field.setAccessible(true);
		field.set(plugin, new LicenseManagerIBM(new Reporter(m.application, "Test: "), m.application, "RPUAutosarEXT"));

		plugin.OnTrigger("");
		// On that path deploy.bat and deploy.options are written empty and the header holds only
		// an #error line.
		assertEquals("", read(m.configuration, "deploy.bat"));
		assertEquals("", read(m.configuration, "deploy.options"));
		assertEquals("#error No RXF license found.\n", read(m.configuration, "RXF_Config.h"));
		String output = m.application.output.toString();
		assertTrue(output.contains("No valid RXF_Config.h created because of license problem."));
		assertTrue(output.contains("Could not checkout license for feature RPUAutosarEXT"));
	}

	/** Neither generated nor deleted: the old file of a component without «RXF» stays. */
	@Test
	public void nonRxfComponentIsSkipped() throws IOException {
		ExampleModel m = model();
		// The new component has no «RXF» stereotype; making it and its configuration active points
		// the trigger at it.
		IRPConfiguration other = component(m, "Other", "executable", "Debug");
		((StubElement) m.project).set("activeComponent", other.getOwner()).set("activeConfiguration", other);
		// An old deploy.bat, to show it is neither replaced nor deleted.
		write(other, "deploy.bat", "old");

		plugin(m).OnTrigger("");
		assertEquals("old", read(other, "deploy.bat"));
		assertFalse(Files.exists(path(other, "deploy.options")));
		assertFalse(m.application.output.toString().contains("Run File Generator"));
	}

	/**
	 * Libraries the component depends on, directly or not, with a configuration of the same name;
	 * one deployed on its own is left out, one without it reported, a cycle followed once.
	 */
	@Test
	public void librariesMacroListsDependentLibraries() throws IOException {
		ExampleModel m = model();
		// Lib1 has a Debug configuration like App; Lib2 has only a Release one, which raises the
		// error below; Lib3 is deployed on its own and so left out. Lib1 and Lib2 depend on each
		// other.
		IRPConfiguration lib1 = component(m, "Lib1", "library", "Debug");
		IRPConfiguration lib2 = component(m, "Lib2", "library", "Release");
		IRPConfiguration lib3 = component(m, "Lib3", "library", "Debug");
		lib3.setPropertyValue("RXF.Deployer.EnableDeploySingleLibrary", "True");
		m.component.addDependencyTo(lib1.getOwner());
		m.component.addDependencyTo(lib3.getOwner());
		lib1.getOwner().addDependencyTo(lib2.getOwner());
		lib2.getOwner().addDependencyTo(lib1.getOwner());
		// The options content is cut down to this one macro, so the file holds nothing but the
		// library list.
		m.configuration.setPropertyValue("RXF.Deployer.DeployConfigFileContent", "%Libraries%");

		plugin(m).OnTrigger("");
		// Each entry is the library configuration's path, a semicolon and the component name; Lib1
		// appears once although the cycle leads back to it.
		assertEquals(lib1.getPath(1) + ";Lib1" + NL, read(m.configuration, "deploy.options"));
		assertTrue(m.application.output.toString()
				.contains("ERROR: No matching Configuration called \"Debug\" found under Component Lib2"));
	}

	/** %RTOS% / %Target% split, an absolute path kept, no IDE opened for TestConductor, the x86 Java. */
	@Test
	public void macrosFollowTheirRules() throws IOException {
		ExampleModel m = model();
		// An absolute path with a forward slash, which the IDE macro keeps as given.
		String ide = tmp.getRoot().getCanonicalPath() + "/App.ewp";
		String tool = m.application.getIniFileParameterValue("General", "APPLICATION_ROOT");
		// Creating jre_x86\bin under the tool root makes %JavaPath% pick that folder.
		new File(tool + "\\jre_x86\\bin").mkdirs();
		m.configuration.setPropertyValue("RXF.Deployer.DeployConfigFileContent",
				"%RTOS%|%Target%|%IDEProjectPath%|%OpenIDEProject%|%JavaPath%");
		m.configuration.setPropertyValue("RXF.Deployer.IDEProject", ide);
		// With the TestConductor monitor, %OpenIDEProject% becomes false.
		m.configuration.setPropertyValue("RXF.DeployerFolders.Monitor", "TestConductor");
		// An RTOS folder name without an underscore fills both %RTOS% and %Target%.
		m.configuration.setPropertyValue("RXF.DeployerFolders.RTOS", "FreeRTOS");
		FileGeneratorHelper plugin = plugin(m);
		plugin.OnTrigger("");
		assertEquals("FreeRTOS|FreeRTOS|" + ide + "|false|" + tool + "\\jre_x86\\bin" + NL,
				read(m.configuration, "deploy.options"));

		// With underscores, both macros take the part before the first one: A_B_C gives A and A.
		m.configuration.setPropertyValue("RXF.DeployerFolders.RTOS", "A_B_C");
		plugin.OnTrigger("");
		assertTrue(read(m.configuration, "deploy.options").startsWith("A|A|"));
	}
}
