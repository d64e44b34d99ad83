// Stand-in for the host tool's API type IRPCodeGenSimplifiersRegistry, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPCodeGenSimplifiersRegistry {
	void advanceCodeGenProgressBar();
	void notifySimplificationDone();
	void writeCodeGenMessage(String message);
}
