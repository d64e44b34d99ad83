// Stand-in for the host tool's API type IRPAnnotation, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPAnnotation extends IRPModelElement {
	String getBody();
	void setBody(String body);
}
