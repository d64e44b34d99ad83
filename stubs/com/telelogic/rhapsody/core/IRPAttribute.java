// Stand-in for the host tool's API type IRPAttribute, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPAttribute extends IRPModelElement {
	String getDeclaration();
	String getDefaultValue();
	int getIsConstant();
	int getIsStatic();
	String getMultiplicity();
	void setDeclaration(String declaration);
	void setDefaultValue(String value);
	void setTypeDeclaration(String declaration);
	void setVisibility(String visibility);
}
