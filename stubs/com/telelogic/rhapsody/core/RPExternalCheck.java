// Stand-in for the host tool's model check base class, not the real API: connect puts the check
// into the registry, where the host (the tests) finds it and runs it.
package com.telelogic.rhapsody.core;

public abstract class RPExternalCheck {
	private StubRegistry registry;

	public boolean connect(IRPExternalCheckRegistry registry) {
		this.registry = (StubRegistry) registry;
		this.registry.checks.add(this);
		return true;
	}

	public boolean disconnect() {
		return registry != null && registry.checks.remove(this);
	}

	public abstract boolean check(IRPModelElement element, IRPCollection failedElements);

	public abstract String getName();

	public abstract String getDomain();

	public abstract String getSeverity();

	public abstract String getMetaclasses();

	public abstract boolean getCompleteness();

	public abstract boolean getShouldCallFromCG();

	public abstract void doExit();
}
