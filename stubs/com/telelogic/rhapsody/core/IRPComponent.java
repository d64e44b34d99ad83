// Stand-in for the host tool's API type IRPComponent, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPComponent extends IRPModelElement {
	IRPFile addFile(String name);
	String getBuildType();
	IRPCollection getConfigurations();
	String getLanguage();
}
