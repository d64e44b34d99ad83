// Stand-in for the host tool's code-generation and model-check registries, not the real API: it
// keeps what connects to it, writes code-generation messages to the application's output and
// counts progress and completion notices.
package com.telelogic.rhapsody.core;

import java.util.ArrayList;
import java.util.List;

public class StubRegistry implements IRPCodeGenSimplifiersRegistry, IRPExternalCheckRegistry {
	public final List<RPCodeGenSimplifier> simplifiers = new ArrayList<>();
	public final List<RPExternalCheck> checks = new ArrayList<>();
	public int progress;
	public int done;
	private final StubApplication application;

	StubRegistry(StubApplication application) {
		this.application = application;
	}

	public void advanceCodeGenProgressBar() {
		progress++;
	}

	public void notifySimplificationDone() {
		done++;
	}

	public void writeCodeGenMessage(String message) {
		application.writeToOutputWindow("Build", message);
	}
}
