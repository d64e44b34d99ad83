// Stand-in for the host tool's API type IRPClass, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPClass extends IRPClassifier {
	IRPAttribute addAttribute(String name);
	IRPOperation addConstructor(String arguments);
	void addGeneralization(IRPClassifier baseClass);
	IRPOperation addOperation(String name);
	IRPGeneralization findGeneralization(String name);
	int getIsActive();
	int getIsReactive();
	IRPCollection getRelations();
	int isATemplate();
}
