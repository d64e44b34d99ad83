// Stand-in for the host tool's API type IRPComment, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPComment extends IRPAnnotation {
	String getSpecification();
	void setSpecification(String specification);
}
