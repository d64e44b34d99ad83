// Stand-in for the host tool's API type IRPRelation, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPRelation extends IRPModelElement {
	IRPClassifier getOtherClass();
	String getRelationType();
}
