package rxf.simplifier8.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.StubApplication;
import com.telelogic.rhapsody.core.StubElement;

import org.junit.Test;

public class SimplifiersConnectorTest {

	/** A1: the host loads the plug-in, which connects its simplifier, and unloads it. */
	@Test
	public void loadsConnectsAndUnloads() {
		IRPProject project = StubElement.newProject("Demo", "target");
		IRPComponent component = (IRPComponent) project.addNewAggr("Component", "App");
		((StubElement) project).set("activeComponent", component)
				.set("activeConfiguration", component.addNewAggr("Configuration", "Debug"));
		StubApplication app = new StubApplication(project);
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
		for (String logged : new String[] { "OnMenuItemSelect was called", "OnTrigger was called",
				"RhpPluginInvokeItem was called", "RhpPluginCleanup was called", "disconnected." }) {
			assertTrue(logged, output.contains(logged));
		}
	}
}
