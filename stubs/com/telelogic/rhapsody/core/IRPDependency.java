// Stand-in for the host tool's API type IRPDependency, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPDependency extends IRPModelElement {
	void addProperty(String key, String type, String value);
	IRPModelElement getDependsOn();
}
