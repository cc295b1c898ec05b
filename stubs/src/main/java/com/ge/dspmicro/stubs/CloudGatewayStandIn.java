// Stand-in for Predix Machine's cloud gateway (the Predix cloud, a server that can't be had here):
// keeps each status the handler submits, with its task type, and prints a line for it.
package com.ge.dspmicro.stubs;

import java.util.ArrayList;
import java.util.List;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

public class CloudGatewayStandIn implements ICloudGateway {

	public final List<PackageStatus> statuses = new ArrayList<>();
	public final List<TaskType> taskTypes = new ArrayList<>();

	@Override
	public void submitStatus(PackageStatus status, TaskType taskType) {
		statuses.add(status);
		taskTypes.add(taskType);
		System.out.println("cloud: task " + status.getTaskId() + " " + status.getStatus() + " " + taskType + ": "
				+ status.getStatusMessage());
	}
}
