// Stand-in for the host tool's API type IRPFile, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPFile extends IRPModelElement {
	void addModelElement(IRPModelElement element, String fragment);
	String getFileType();
	void setFileType(String fileType);
}
