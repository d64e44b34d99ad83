// Stand-in for the host tool's API type IRPCollection, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPCollection {
	void addItem(IRPModelElement item);
	int getCount();
	Object getItem(int index);
	@SuppressWarnings("rawtypes") java.util.List toList();
}
