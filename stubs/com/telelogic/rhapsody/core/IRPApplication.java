// Stand-in for the host tool's API type IRPApplication, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPApplication {
	IRPProject activeProject();
	String getApplicationConnectionString();
	IRPCodeGenSimplifiersRegistry getCodeGenSimplifiersRegistry();
	String getErrorMessage();
	IRPExternalCheckRegistry getExternalCheckerRegistry();
	String getIniFileParameterValue(String section, String key);
	String getToolSet();
	int isRhapsodyCL();
	void rhpCheckinLicense(String feature);
	String rhpCheckoutLicense(String feature);
	void writeToOutputWindow(String pane, String text);
}
