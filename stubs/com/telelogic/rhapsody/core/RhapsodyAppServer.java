// Stand-in for the host tool's application server, not the real API: finds a running stand-in
// application by its connection string.
package com.telelogic.rhapsody.core;

public class RhapsodyAppServer {
	public static IRPApplication getActiveRhapsodyApplicationByID(String id) {
		return StubApplication.RUNNING.get(id);
	}
}
