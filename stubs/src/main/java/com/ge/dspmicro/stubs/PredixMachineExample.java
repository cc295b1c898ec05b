// Example that plays Predix Machine's part (the host, which can't be had here): it joins the handler to the
// stand-ins as Declarative Services does, hands it each named file as a configuration package for the app,
// relays the app's reports back and prints where the app's configuration is cached.
package com.ge.dspmicro.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import com.ge.dspmicro.packagehandler.managementbus.impl.ManagementBusPackageHandler;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.util.Timestamps;

public class PredixMachineExample {

	// args: the app id, then the configuration files to deliver to it
	public static void main(String[] args) throws Exception {
		ManagementBusPackageHandler handler = new ManagementBusPackageHandler();
		CloudGatewayStandIn cloudGateway = new CloudGatewayStandIn();
		ConfigCommStandIn configComm = new ConfigCommStandIn();
		handler.setCloudGateway(cloudGateway);
		handler.setConfigComm(configComm);
		// the handler reads the component context only for a debug line
		handler.activate(null);

		// the package framework puts each package under the handler's install path
		String appId = args[0];
		Files.createDirectories(handler.getInstallPath());
		for (int i = 1; i < args.length; i++) {
			Path file = Paths.get(args[i]);
			Path packagePath = handler.getInstallPath().resolve(file.getFileName());
			if (Files.exists(file))
				Files.copy(file, packagePath, StandardCopyOption.REPLACE_EXISTING);
			handler.packageAvailable(packagePath,
					EdgePackage.newBuilder().setId("task-" + i).setPackageHandler(appId).build(),
					TaskType.CONFIGURATION);
		}

		// each app reports the configuration it now runs with
		for (Map.Entry<String, List<EdgeConfig>> published : configComm.published.entrySet()) {
			for (EdgeConfig config : published.getValue()) {
				long now = System.currentTimeMillis();
				PackageStatus status = PackageStatus.newBuilder().setTaskId(config.getTaskId())
						.setStatus(TaskStatus.SUCCESS).setStartTime(Timestamps.fromMillis(now))
						.setEndTime(Timestamps.fromMillis(now)).build();
				configComm.relay(published.getKey(), ConfigStatus.newBuilder()
						.setConfiguration(config.getConfiguration()).setPackageStatus(status).build());
			}
		}

		Path cached = handler.getInstallPath().resolveSibling("cachedConfigs").resolve(appId).resolve("config.zip");
		System.out.println("cached configuration: " + cached + " ("
				+ (Files.exists(cached) ? Files.size(cached) + " bytes)" : "none)"));
		handler.deactivate(null);
	}
}
