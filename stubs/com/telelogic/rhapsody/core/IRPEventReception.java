// Stand-in for the host tool's API type IRPEventReception, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPEventReception extends IRPInterfaceItem {
	IRPEvent getEvent();
}
