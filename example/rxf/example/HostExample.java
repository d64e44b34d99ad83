// Example: plays the host tool's part, and no more. It builds a small model through the API
// stand-in in stubs/, loads the four plug-ins by class name, calls them as the tool does and
// prints what they changed and wrote. Start: java -cp target/classes rxf.example.HostExample
package rxf.example;

import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.RPUserPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class HostExample {
	/**
	 * The order matters: main takes the file generator at index 2 and the launcher at index 3.
	 */
	private static final String[] PLUGINS = { "rxf.simplifier8.cpp.SimplifiersConnector",
			"rxf.simplifier8.td.cpp.SimplifiersConnector", "rxf.helper8.fileGenerator.FileGeneratorHelper",
			"rxf.helper8.td.Launcher" };

	public static void main(String[] args) throws Exception {
		File directory = new File("target/example");
		ExampleModel model = new ExampleModel(directory.getPath());

		List<RPUserPlugin> plugins = new ArrayList<>();
		for (String name : PLUGINS) {
			System.out.println("\n== Load " + name);
			// Each plug-in needs a public constructor without arguments.
			RPUserPlugin plugin = (RPUserPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
			plugin.RhpPluginInit(model.application);
			plugins.add(plugin);
		}

		System.out.println("\n== Trigger: file generator");
		plugins.get(2).OnTrigger("Generate");
		System.out.println("\n== Code generation");
		model.generate();
		System.out.println("\n== Menu: Target Debugger launcher");
		plugins.get(3).OnMenuItemSelect("Target Debugger");
		System.out.println("\n== Unload");
		for (RPUserPlugin plugin : plugins) {
			// Each plug-in gets both cleanup calls, in this order, before the next plug-in.
			plugin.RhpPluginCleanup();
			plugin.RhpPluginFinalCleanup();
		}

		System.out.println("\n== Simplified model after the plug-ins");
		for (IRPModelElement element : (List<IRPModelElement>) model.simplifiedPackage.getNestedElementsRecursive().toList()) {
			if (element instanceof IRPOperation) {
				IRPOperation op = (IRPOperation) element;
				System.out.println(op.getFullPathName() + "(" + op.getArguments().getCount() + " arguments)"
						+ (op.getInitializer().isEmpty() ? "" : " : " + op.getInitializer()) + "\n  " + op.getBody().replace("\n", "\n  "));
			} else if (element instanceof IRPAttribute || element instanceof IRPClass) {
				System.out.println(element.getFullPathName() + " (" + element.getMetaClass() + ")");
			}
		}
		System.out.println("\n== Files written");
		// A file that cannot be read is reported, and the walk goes on.
		Files.walk(directory.toPath()).filter(Files::isRegularFile).forEach(file -> {
			try {
				System.out.println("-- " + file + "\n" + new String(Files.readAllBytes(file)));
			} catch (Exception e) {
				System.out.println("-- " + file + ": " + e);
			}
		});
		// The Target Debugger plug-in's live-animation listener never stops.
		System.exit(0);
	}
}
