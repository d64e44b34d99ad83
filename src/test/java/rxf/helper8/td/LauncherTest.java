/*
 * Exercises the Launcher's "Launch Target Debugger" menu item, which logs a command line for
 * TargetDebugger.exe under the project's RXF tools folder and then a start failure. launch
 * initializes a new plugin, selects the item and returns the application's output; activate adds a
 * configuration with «RXF» and an optional second stereotype and makes it active. The tests check
 * when the -x argument naming a configuration's XML file is added.
 */
package rxf.helper8.td;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.StubElement;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rxf.example.ExampleModel;

public class LauncherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String launch(ExampleModel model) {
		Launcher launcher = new Launcher();
		launcher.RhpPluginInit(model.application);
		launcher.OnMenuItemSelect("Launch Target Debugger");
		return model.application.output.toString();
	}

	private static String exe(ExampleModel model) {
		// Ends in a space: the arguments, or else the failure message, follow directly.
		return "Start UML Target Debugger: \"" + model.project.getCurrentDirectory() + File.separator
				+ "RXF\\Tools\\TargetDebugger\\bin\\TargetDebugger.exe\" ";
	}

	private static void activate(ExampleModel model, String configuration, String stereotype) {
		IRPConfiguration active = (IRPConfiguration) model.component.addNewAggr("Configuration", configuration);
		active.addSpecificStereotype(model.stereotype("RXF"));
		if (stereotype != null) {
			active.addSpecificStereotype(model.stereotype(stereotype));
		}
		((StubElement) model.project).set("activeConfiguration", active);
	}

	/** D1: the command line with -x and the XML file of the animated configuration; the start fails here. */
	@Test
	public void launchesTargetDebuggerWithXmlOfAnimatedConfiguration() throws IOException {
		ExampleModel m = new ExampleModel(tmp.getRoot().getCanonicalPath());
		String output = launch(m);
		// The XML file is named after component and configuration, here App_Debug, in the project
		// directory.
		assertTrue(output, output.contains(exe(m) + "-x \"" + m.project.getCurrentDirectory() + "\\App_Debug.xml\""));
		assertTrue(output, output.contains("Could not start UML Target Debugger: "));
	}

	/** No -x without animation; a multi-target configuration gets it, spaces in its name become underscores. */
	@Test
	public void xmlArgumentOnlyForAnimatedConfigurations() throws IOException {
		ExampleModel m = new ExampleModel(tmp.getRoot().getCanonicalPath());
		// Release has only «RXF», so it is not animated and gets no -x.
		activate(m, "Release", null);
		String output = launch(m);
		assertTrue(output, output.contains(exe(m) + "Could not start"));
		assertFalse(output, output.contains("-x"));

		// With the multi-target stereotype the XML is named after "Multi Target", its space turned
		// into an underscore.
		activate(m, "Multi Target", "RXFAnimationMultiTarget");
		assertTrue(launch(m).contains(exe(m) + "-x \"" + m.project.getCurrentDirectory() + "\\App_Multi_Target.xml\""));
	}
}
