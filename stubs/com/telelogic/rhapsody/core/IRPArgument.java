// Stand-in for the host tool's API type IRPArgument, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPArgument extends IRPModelElement {
	String getArgumentDirection();
	String getDeclaration();
	String getDefaultValue();
	IRPClassifier getType();
	void setDeclaration(String declaration);
	void setDefaultValue(String value);
	void setTypeDeclaration(String declaration);
}
