package com.ge.dspmicro.packagehandler.managementbus.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.stubs.CloudGatewayStandIn;
import com.ge.dspmicro.stubs.ConfigCommStandIn;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.ByteString;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ManagementBusPackageHandlerTest {

	private ManagementBusPackageHandler handler = new ManagementBusPackageHandler();
	private CloudGatewayStandIn cloud = new CloudGatewayStandIn();
	private ConfigCommStandIn comm = new ConfigCommStandIn();

	@Before
	public void bind() throws Exception {
		// as Declarative Services joins the handler; the component context is only read for a debug line
		handler.setCloudGateway(cloud);
		handler.setConfigComm(comm);
		handler.activate(null);
	}

	/**
	 * The package handler field names the target app; "app1" becomes the bus app id the
	 * configuration is published under.
	 */
	private static EdgePackage edgePackage(String id) {
		return EdgePackage.newBuilder().setId(id).setPackageHandler("app1").build();
	}

	/**
	 * Builds what an app reports back: its configuration bytes, with the task id nested in the
	 * package status.
	 */
	private static ConfigStatus configStatus(String taskId, byte[] configuration) {
		return ConfigStatus.newBuilder().setConfiguration(ByteString.copyFrom(configuration))
				.setPackageStatus(PackageStatus.newBuilder().setTaskId(taskId)).build();
	}

	@Test
	public void deliversPackageToTheAppItNames() throws Exception {
		// The install directory may not exist yet, so it is created before the package file is
		// written into it.
		Files.createDirectories(handler.getInstallPath());
		Path packagePath = Files.write(handler.getInstallPath().resolve("deliver.zip"), new byte[] { 1, 2, 3 });

		handler.packageAvailable(packagePath, edgePackage("t1"), TaskType.CONFIGURATION);

		EdgeConfig config = comm.published.get("app1").get(0);
		assertEquals("t1", config.getTaskId());
		assertArrayEquals(new byte[] { 1, 2, 3 }, config.getConfiguration().toByteArray());
		PackageStatus status = cloud.statuses.get(0);
		assertEquals("t1", status.getTaskId());
		assertEquals(TaskStatus.DELIVERED, status.getStatus());
		assertTrue(status.hasStartTime() && status.hasEndTime());
		// A delivered package file is removed from the install path.
		assertFalse(Files.exists(packagePath));
	}

	@Test
	public void reportsFailureForUnreadablePackageAndIgnoresNulls() {
		Path packagePath = handler.getInstallPath().resolve("missing.zip");
		// A null path or a null package produces no status at all.
		handler.packageAvailable(null, edgePackage("t0"), TaskType.CONFIGURATION);
		handler.packageAvailable(packagePath, null, TaskType.CONFIGURATION);
		assertTrue(cloud.statuses.isEmpty());

		// A missing file publishes nothing and yields a FAILURE status that names the path and the
		// app. Its detailed message begins with the exception's class name.
		handler.packageAvailable(packagePath, edgePackage("t2"), TaskType.CONFIGURATION);

		assertTrue(comm.published.isEmpty());
		PackageStatus status = cloud.statuses.get(0);
		assertEquals(TaskStatus.FAILURE, status.getStatus());
		assertEquals("Failed to publish configuration package " + packagePath + " to app app1",
				status.getStatusMessage());
		assertTrue(status.getStatusDetailedMessage().startsWith(FileNotFoundException.class.getName()));
	}

	@Test
	public void bindingMovesTheSubscription() {
		// Binding subscribes the handler, and rebinding moves the subscription to the new bus.
		// Unbinding or deactivating clears it.
		assertSame(handler, comm.listener);
		ConfigCommStandIn other = new ConfigCommStandIn();
		handler.setConfigComm(other);
		assertNull(comm.listener);
		assertSame(handler, other.listener);
		handler.unsetConfigComm(other);
		assertNull(other.listener);
		handler.setConfigComm(comm);
		handler.deactivate(null);
		assertNull(comm.listener);

		// With no cloud gateway bound, a failing package neither records a status nor throws.
		handler.unsetCloudGateway(cloud);
		handler.packageAvailable(handler.getInstallPath().resolve("none.zip"), edgePackage("t3"),
				TaskType.CONFIGURATION);
		assertTrue(cloud.statuses.isEmpty());
	}

	@Test
	public void refusesAppIdOutsideCachedConfigs() {
		// Under cachedConfigs, "../x" would resolve to "x" beside the install path, so the test
		// checks that it was never created.
		comm.relay("../x", configStatus("t4", new byte[] { 1 }));

		assertFalse(Files.exists(handler.getInstallPath().resolveSibling("x")));
		assertTrue(cloud.statuses.isEmpty());
	}

	@Test
	public void cachesWhatTheAppReportedLast() throws Exception {
		// Any file left by an earlier run is deleted, so only this test's reports can produce it.
		Path cached = handler.getInstallPath().resolveSibling("cachedConfigs").resolve("app1").resolve("config.zip");
		Files.deleteIfExists(cached);

		comm.relay("app1", configStatus("t5", new byte[] { 1, 2, 3, 4 }));
		comm.relay("app1", configStatus("t6", new byte[] { 5, 6 }));

		// Two reports of 4 and then 2 bytes leave only {5, 6}, since the later one overwrites the
		// file. Each report is also forwarded to the cloud as a CONFIGURATION task.
		assertArrayEquals(new byte[] { 5, 6 }, Files.readAllBytes(cached));
		assertEquals("t6", cloud.statuses.get(1).getTaskId());
		assertEquals(Arrays.asList(TaskType.CONFIGURATION, TaskType.CONFIGURATION), cloud.taskTypes);
	}
}
