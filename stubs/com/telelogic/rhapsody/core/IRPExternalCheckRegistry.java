// Stand-in for the host tool's API type IRPExternalCheckRegistry, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPExternalCheckRegistry {
}
