/*
 * Checks two license managers in an example model where the feature checkout is refused and the
 * date limit has passed. Each invalid manager writes its message to the application output and
 * registers a model check named after that message, and checksPass runs every registered check on
 * the project. The test then changes the project's active component to show for which projects the
 * checks fail.
 */
package rxf.helper8.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telelogic.rhapsody.core.IRPCollection;
import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.RPExternalCheck;
import com.telelogic.rhapsody.core.StubCollection;
import com.telelogic.rhapsody.core.StubElement;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rxf.example.ExampleModel;
import rxf.helper8.Reporter;

public class LicenseManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs every registered model check on the project; true when all pass. */
	private static boolean checksPass(ExampleModel model) {
		// &= keeps running the remaining checks after a failure, so each one's failed collection
		// is still asserted.
		boolean passed = true;
		for (RPExternalCheck check : model.application.registry.checks) {
			IRPCollection failed = new StubCollection();
			boolean result = check.check(model.project, failed);
			// A passing check adds nothing to the collection, a failing one exactly one element.
			assertEquals(result ? 0 : 1, failed.getCount());
			passed &= result;
		}
		return passed;
	}

	/**
	 * E2: a refused checkout and an expired date leave the licence invalid with their message and
	 * register a model check that fails an RXF project, passes another and fails an unreadable one.
	 */
	@Test
	public void refusedAndExpiredLicencesFailRxfProjects() throws IOException {
		ExampleModel m = new ExampleModel(tmp.getRoot().getPath());
		Reporter reporter = new Reporter(m.application, "Test: ");
		AbstractLicenseManager ibm = new LicenseManagerIBM(reporter, m.application, "RPUAutosarEXT");
		AbstractLicenseManager date = LicenseManagerDate.getInstance(reporter, m.application);

		assertFalse(ibm.isLicenseValid());
		assertFalse(date.isLicenseValid());
		// The message is the checkout failure with the application's error message, then "\r\n"
		// and that error message again.
		assertEquals("Could not checkout license for feature RPUAutosarEXT: " + m.application.getErrorMessage() + "\r\n"
				+ m.application.getErrorMessage(), ibm.getLicenseMessage());
		assertEquals("LICENSE ERROR: This version of the SodiusWillert add-on only allows usage before 2022-01-01 00:00.",
				date.getLicenseMessage());
		String output = m.application.output.toString();
		assertTrue(output.contains(ibm.getLicenseMessage()) && output.contains(date.getLicenseMessage()));
		assertEquals(2, m.application.registry.checks.size());
		// Compared as sets, so the order in which the two checks were registered does not matter.
		assertEquals(new HashSet<>(Arrays.asList(ibm.getLicenseMessage(), date.getLicenseMessage())), new HashSet<>(
				Arrays.asList(m.application.registry.checks.get(0).getName(), m.application.registry.checks.get(1).getName())));
		assertFalse(checksPass(m));

		// A component without the «RXF» stereotype, made active with its configuration: both
		// checks then pass.
		IRPComponent other = (IRPComponent) m.project.addNewAggr("Component", "Other");
		((StubElement) m.project).set("activeComponent", other).set("activeConfiguration",
				other.addNewAggr("Configuration", "Debug"));
		assertTrue(checksPass(m));

		((StubElement) m.project).set("activeComponent", null);
		// With no active component the checks fail again.
		assertFalse(checksPass(m));
	}
}
