// Stand-in for the host tool's API type IRPPort, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPPort extends IRPModelElement {
	int getIsBehavioral();
	IRPCollection getProvidedInterfaces();
	IRPCollection getRequiredInterfaces();
}
