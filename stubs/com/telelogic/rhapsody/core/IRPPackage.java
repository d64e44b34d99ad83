// Stand-in for the host tool's API type IRPPackage, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPPackage extends IRPModelElement {
	IRPCollection getClasses();
	IRPCollection getGlobalObjects();
	String getNamespace();
	IRPCollection getNestedComponents();
}
