// Stand-in for the host tool's API type IRPProject, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPProject extends IRPUnit {
	IRPPackage addPackage(String name);
	IRPComponent getActiveComponent();
	IRPConfiguration getActiveConfiguration();
	IRPPackage getCgSimplifiedModelPackage();
	String getLanguage();
	IRPCollaboration getNewCollaboration();
	IRPCollection getPackages();
}
