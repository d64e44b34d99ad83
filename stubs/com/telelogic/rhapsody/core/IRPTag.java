// Stand-in for the host tool's API type IRPTag, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPTag extends IRPModelElement {
	String getValue();
	void setValue(String value);
}
