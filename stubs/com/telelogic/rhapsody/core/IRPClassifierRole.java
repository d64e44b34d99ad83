// Stand-in for the host tool's API type IRPClassifierRole, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPClassifierRole extends IRPModelElement {
}
