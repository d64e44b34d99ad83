/*
 * Finds the main component file in a simplified code-generation package and rewrites it for the
 * RXF framework. handleMainFile walks the package's top-level elements and picks classes whose
 * names start with "Main" and that own an operation named "RXF::MainTask::execute".
 * simplifyComponentMainOp rewrites that operation's body. Include dependencies are then added to
 * that class. Any exception is reported and turns the result into false.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.shared.SimplifierHelper;

public class MainFileHandler {
	public static final String SVN_ID = "$Id: MainFileHandler.java 73558 2021-11-30 15:55:15Z devuser1 $";

	/**
	 * Used for printing to Rhapsody output window.
	 */
	private Reporter reporter;

	/**
	 * Constructor
	 * 
	 * @param reporter :
	 *            Used for printing to Rhapsody output window.
	 */
	public MainFileHandler(Reporter reporter) {
		super();
		this.reporter = reporter;
	}

	/**
	 * 
	 * @param cgSimplifiedModelPackage
	 * @param isAnimated
	 * @param isTestConductor
	 * @return success or failure
	 */
	public boolean handleMainFile(
			IRPPackage cgSimplifiedModelPackage,
			boolean isAnimated,
			boolean isTestConductor
			) {

		try {
			reporter.report("Applying main component file modification.");

			//
			// find "Main" class aka main component file...
			//
			List<IRPModelElement> topLevelModules = cgSimplifiedModelPackage.getNestedElements().toList();

			// Only direct nested elements are checked, so a Main class inside a sub-package is not
			// found.
			for (IRPModelElement mod : topLevelModules) {
				if (mod.getName().startsWith("Main") && mod instanceof IRPClass) {

					IRPClass simplifiedMainClass = (IRPClass) mod;

					boolean isMainClass = false;

					//
					// simplify main operation RXF::MainTask::execute()
					//
					List<IRPOperation> operations = simplifiedMainClass.getOperations().toList();
					for (IRPOperation op : operations) {
						if (op.getName().equals("RXF::MainTask::execute")) {
							// Test-conductor builds get the same monitor wrapping as animated
							// builds, because both flags are merged into the one isAnimated
							// argument.
							simplifyComponentMainOp(op, (isAnimated || isTestConductor));
							isMainClass = true;
							// Only the first matching operation in a class is simplified.
							break;
						}
					}

					// A class named "Main…" without the execute operation gets no include
					// dependencies.
					if (isMainClass) {
						reporter.report("Found main file simplified module " + mod.getName());

						SimplifierHelper.addIncludeDependency(simplifiedMainClass,
								simplifiedMainClass, "RXF_MainTask",
								"Implementation", reporter);
						if ((isAnimated) || (isTestConductor)) {
							SimplifierHelper.addIncludeDependency(simplifiedMainClass, simplifiedMainClass, "RXF_Monitor", "Implementation", reporter);
						}
					}
				}
			}

			// This success message is also written when no main class was found.
			reporter.report("Main File modified sucessfully", true);

		} catch (Exception e) {
			reporter.report("Could not simplify component main file: " + e.toString(), true);
			return false;
		}
		return true;
	}


	/**
	 *
	 * @param op
	 * @param isAnimated
	 */
	private void simplifyComponentMainOp(IRPOperation op, boolean isAnimated) {

		String body = op.getBody();

		if (isAnimated) {
			// The monitor calls wrap the body before the removal below, so they are not affected
			// by it.
			body = "Monitor::init();\n" + body + "\nMonitor::cleanup();";
		}

        // remove calls to setShouldDelete...
        body = body.replaceAll("\\n\\s+\\S+\\.setShouldDelete\\(.*\\);", "");

		op.setBody(body);

		reporter.report("Simplified main component operation " + op.getFullPathName() + "().");
	}

}
