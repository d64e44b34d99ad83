// Stand-in for the host tool's API type IRPProfile, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPProfile extends IRPPackage {
}
