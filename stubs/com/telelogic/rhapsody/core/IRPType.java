// Stand-in for the host tool's API type IRPType, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPType extends IRPClassifier {
	IRPCollection getEnumerationLiterals();
}
