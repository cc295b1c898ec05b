// Stand-in for Predix Machine's API (the host's, not served anywhere): only the members the handler calls.
package com.ge.dspmicro.device.api.frameworkpkg;

import java.nio.file.Path;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

public interface IPackageHandler {

	String getHandlerName();

	Path getInstallPath();

	void packageAvailable(Path packagePath, EdgePackage edgePackage, TaskType taskType);
}
