// Stand-in for the host tool's plug-in base class, not the real API: the host loads a plug-in
// class by name and calls these members.
package com.telelogic.rhapsody.core;

public abstract class RPUserPlugin {
	public abstract void RhpPluginInit(IRPApplication application);

	public abstract boolean RhpPluginCleanup();

	public abstract void RhpPluginFinalCleanup();

	public abstract void OnMenuItemSelect(String menuItem);

	public abstract void OnTrigger(String trigger);

	public abstract void RhpPluginInvokeItem();
}
