/*
 * Runs the plug-in through its whole life against a stub host built from an example model. Init
 * comes first, registering one simplifier and writing start-up lines to the host output; the menu,
 * trigger and invoke callbacks follow, and cleanup comes last, after which the registry must be
 * empty again.
 */
package rxf.simplifier8.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telelogic.rhapsody.core.StubApplication;

import org.junit.Test;

import rxf.example.ExampleModel;

public class SimplifiersConnectorTest {

	/** A1: the host loads the plug-in, which connects its simplifier, and unloads it. */
	@Test
	public void loadsConnectsAndUnloads() {
		StubApplication app = new ExampleModel("target/test-model").application;
		SimplifiersConnector plugin = new SimplifiersConnector();

		plugin.RhpPluginInit(app);
		assertEquals(1, app.registry.simplifiers.size());
		assertTrue(app.output.toString().contains("Initializing Plugin"));
		assertTrue(app.output.toString().contains("Revision 73652"));
		assertTrue(app.output.toString().contains("rxf.simplifier8.cpp.RxfSimplifier: connected."));

		plugin.OnMenuItemSelect("item");
		plugin.OnTrigger("trigger");
		plugin.RhpPluginInvokeItem();
		assertTrue(plugin.RhpPluginCleanup());
		assertTrue(app.registry.simplifiers.isEmpty());
		String output = app.output.toString();
		// The whole output is searched for each line, so the order in which the callbacks logged
		// is not checked.
		for (String logged : new String[] { "OnMenuItemSelect was called", "OnTrigger was called",
				"RhpPluginInvokeItem was called", "RhpPluginCleanup was called", "disconnected." }) {
			assertTrue(logged, output.contains(logged));
		}
	}
}
