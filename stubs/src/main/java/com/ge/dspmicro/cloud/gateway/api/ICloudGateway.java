// Stand-in for Predix Machine's API (the host's, not served anywhere): only the members the handler calls.
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

public interface ICloudGateway {

	void submitStatus(PackageStatus status, TaskType taskType);
}
