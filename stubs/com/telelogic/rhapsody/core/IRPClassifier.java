// Stand-in for the host tool's API type IRPClassifier, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPClassifier extends IRPModelElement {
	IRPCollection getAttributes();
	IRPCollection getBehavioralDiagrams();
	IRPCollection getGeneralizations();
	IRPCollection getOperations();
	IRPStatechart getStatechart();
}
