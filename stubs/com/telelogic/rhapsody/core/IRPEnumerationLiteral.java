// Stand-in for the host tool's API type IRPEnumerationLiteral, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPEnumerationLiteral extends IRPModelElement {
	String getValue();
}
