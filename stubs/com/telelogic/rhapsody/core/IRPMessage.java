// Stand-in for the host tool's API type IRPMessage, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPMessage extends IRPModelElement {
	void setTimerValue(String value);
}
