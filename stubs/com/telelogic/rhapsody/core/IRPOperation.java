// Stand-in for the host tool's API type IRPOperation, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPOperation extends IRPInterfaceItem {
	IRPArgument addArgument(String name);
	String getBody();
	String getInitializer();
	int getIsConst();
	int getIsInline();
	int getIsTrigger();
	String getReturnTypeDeclaration();
	IRPClassifier getReturns();
	String getSignature();
	String getVisibility();
	void setBody(String body);
	void setInitializer(String initializer);
	void setIsAbstract(int isAbstract);
	void setIsConst(int isConst);
	void setIsStatic(int isStatic);
	void setIsVirtual(int isVirtual);
	void setReturnTypeDeclaration(String declaration);
	void setVisibility(String visibility);
}
