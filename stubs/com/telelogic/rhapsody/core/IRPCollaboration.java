// Stand-in for the host tool's API type IRPCollaboration, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPCollaboration extends IRPModelElement {
	IRPClassifierRole addClassifierRole(String name, IRPClassifier classifier);
	IRPMessage addConditionMark(IRPClassifierRole role);
	IRPMessage addMessage(IRPInterfaceItem item, String arguments, IRPClassifierRole from, IRPClassifierRole to);
	IRPMessage addTimeout(IRPInterfaceItem item, String arguments, IRPClassifierRole from, IRPClassifierRole to);
	void generateSequence(String name, IRPPackage owner);
}
