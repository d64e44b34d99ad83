// Stand-in for the running host tool, not the real API: it holds the active project, prints the
// output window and keeps it for reading back, and its licence checkout always refuses.
package com.telelogic.rhapsody.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubApplication implements IRPApplication {
	static final Map<String, StubApplication> RUNNING = new ConcurrentHashMap<>();

	public final StringBuffer output = new StringBuffer();
	public final Map<String, String> iniFile = new HashMap<>();
	public final StubRegistry registry = new StubRegistry(this);
	public String toolSet = "Developer";
	public int rhapsodyCL = 1;
	private final IRPProject project;
	private final String connection;
	private String errorMessage = "";

	public StubApplication(IRPProject project) {
		this.project = project;
		this.connection = "stand-in:" + System.identityHashCode(this);
		RUNNING.put(connection, this);
	}

	public IRPProject activeProject() {
		return project;
	}

	public String getApplicationConnectionString() {
		return connection;
	}

	public IRPCodeGenSimplifiersRegistry getCodeGenSimplifiersRegistry() {
		return registry;
	}

	public IRPExternalCheckRegistry getExternalCheckerRegistry() {
		return registry;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getIniFileParameterValue(String section, String key) {
		return iniFile.getOrDefault(section + "/" + key, "");
	}

	public String getToolSet() {
		return toolSet;
	}

	public int isRhapsodyCL() {
		return rhapsodyCL;
	}

	public void rhpCheckinLicense(String feature) {
	}

	/** There is no licence server here: every checkout is refused. */
	public String rhpCheckoutLicense(String feature) {
		errorMessage = "No licence server: the stand-in refuses the checkout of " + feature + ".";
		throw new IllegalStateException(errorMessage);
	}

	/**
	 * This stub ignores the pane, unlike Rhapsody, which writes the text to the output tab of that
	 * name.
	 */
	public void writeToOutputWindow(String pane, String text) {
		System.out.print(text);
		output.append(text);
	}
}
