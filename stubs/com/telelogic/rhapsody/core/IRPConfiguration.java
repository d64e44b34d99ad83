// Stand-in for the host tool's API type IRPConfiguration, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPConfiguration extends IRPModelElement {
	String getPath(int fullPath);
	IRPProject getProject();
}
