// Stand-in for the host tool's API type IRPActor, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPActor extends IRPClassifier {
}
