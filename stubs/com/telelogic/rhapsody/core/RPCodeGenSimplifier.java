// Stand-in for the host tool's simplifier base class, not the real API: connect puts the
// simplifier into the registry, and the host calls the simplification members on each one there.
package com.telelogic.rhapsody.core;

public abstract class RPCodeGenSimplifier {
	private StubRegistry registry;

	public boolean connect(IRPCodeGenSimplifiersRegistry registry) {
		this.registry = (StubRegistry) registry;
		this.registry.simplifiers.add(this);
		return true;
	}

	public boolean disconnect() {
		return registry != null && registry.simplifiers.remove(this);
	}

	public abstract void beginSimplification();

	public abstract void simplify(IRPModelElement userElement, IRPModelElement simplifiedElementOwner, String simplificationType);

	public abstract void postSimplify(IRPModelElement userElement, IRPModelElement mainSimplifiedElement, String simplificationType);

	public abstract void endSimplification();

	public abstract void doAbort();

	public abstract void doExit();
}
