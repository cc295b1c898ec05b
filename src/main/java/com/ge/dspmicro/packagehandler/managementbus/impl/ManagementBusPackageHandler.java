/*
 * Receives configuration packages and, for each one, reads the file's bytes together with its task
 * id into an EdgeConfig, publishes it through the config communications service under the
 * package's handler name, reports a delivered or failed status to the cloud gateway, and deletes
 * the package file. In the other direction, it takes config statuses sent back through that
 * service, caches each reported configuration as config.zip in a per-app directory, and forwards
 * any package status they carry to the gateway. The OSGi bind methods fill configComm and
 * cloudGateway, and subscription to status callbacks is taken on bind and activation and dropped
 * on unbind and deactivation.
 */
package com.ge.dspmicro.packagehandler.managementbus.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageHandler;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigCommInternal;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigStatusListener;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.Timestamps;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.io.IOUtils;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = ManagementBusPackageHandler.SERVICE_PID, provide = IPackageHandler.class, configurationPolicy = ConfigurationPolicy.ignore)
public class ManagementBusPackageHandler implements IPackageHandler, IConfigStatusListener {

	private static Logger _logger = LoggerFactory.getLogger(ManagementBusPackageHandler.class);

	private static ManagementBusPackageHandlerResources _resources = ManagementBusPackageHandlerResources.getInstance();

	public static final String SERVICE_PID = "com.ge.dspmicro.packagehandler.managementbus";

	private static final String PACKAGE_HANDLER_NAME = "___MANAGEMENT_BUS___";

	private static final String APP_CONFIG_FILE_NAME = "config.zip";
	/**
	 * Falls back to the working directory when predix.data.dir is unset; with predix.data.dir set
	 * to /data, received packages resolve to
	 * /data/appdata/packagehandler-managementbus/edgeConfigs.
	 */
	private static final String PREDIX_MACHINE_DATA_ROOT = System.getProperty("predix.data.dir") == null
			? System.getProperty("user.dir") : System.getProperty("predix.data.dir");
	private static final Path APPDATA_ROOT = Paths.get(PREDIX_MACHINE_DATA_ROOT, "appdata",
			"packagehandler-managementbus");
	private static final Path RECEIVED_CONFIG_ROOT = APPDATA_ROOT.resolve("edgeConfigs");
	private static final Path CACHED_CONFIG_ROOT = APPDATA_ROOT.resolve("cachedConfigs");

	/**
	 * Set and cleared by setConfigComm and unsetConfigComm; activate and deactivate skip
	 * subscription work while it is null.
	 */
	private IConfigCommInternal configComm;
	private ICloudGateway cloudGateway;

	@Activate
	public void activate(ComponentContext ctx) throws ConfigurationException {
		// Registers this instance to receive statusReceived callbacks from the bound service.
		if (configComm != null) {
			configComm.subscribeConfigStatus(this);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (configComm != null) {
			configComm.unsubscribeConfigStatus();
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}
	}

	@Override
	public String getHandlerName() {
		return PACKAGE_HANDLER_NAME;
	}

	@Override
	public Path getInstallPath() {
		// Reported as the install location for this handler's packages; packageAvailable deletes
		// each package file it is given once it has been handled.
		return RECEIVED_CONFIG_ROOT;
	}

	@Override
	public void packageAvailable(Path packagePath, EdgePackage edgePackage, TaskType taskType) {

		// Taken before any work, so the reported start and end times span the file read, the
		// publish and the status building.
		long startTime = System.currentTimeMillis();

		// A null path or package returns without a status and without deleting anything, since
		// there is no file or task id to act on.
		if (packagePath == null) {
			if (_logger.isDebugEnabled())
				_logger.debug(_resources.getString("null.parameter", "packageName"));
			return;
		}
		if (edgePackage == null) {
			if (_logger.isDebugEnabled())
				_logger.debug(_resources.getString("null.parameter", "edgePackage"));
			return;
		}
		try {
			// The inner try turns any read or publish failure into a FAILURE status, while the
			// outer finally deletes the package on both paths.
			try {
				// publish the config
				configComm.publishConfig(edgePackage.getPackageHandler(),
						createEdgeConfig(edgePackage.getId(), packagePath));
				if (_logger.isDebugEnabled())
					_logger.debug(_resources.getString("ManagementBusPackageHandler.config.publish.success", packagePath,
							edgePackage.getPackageHandler()));
				// Reached only when publishConfig returns normally.
				submitPackageStatus(edgePackage.getId(), taskType, TaskStatus.DELIVERED,
						"Configuration file delivered", null, startTime);
			} catch (Exception e) {
				String msg = _resources.getString("ManagementBusPackageHandler.config.publish.fail", packagePath,
						edgePackage.getPackageHandler());
				_logger.error(msg, e);
				// The stack trace text becomes the status's detailed message through
				// submitPackageStatus.
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				submitPackageStatus(edgePackage.getId(), taskType, TaskStatus.FAILURE, msg, errors.toString(),
						startTime);
			}
		} finally {
			try {
				// Runs after both success and failure; a failed delete is only logged, and the
				// file stays in place.
				Files.delete(packagePath);
			} catch (IOException e) {
				_logger.warn(_resources.getString("ManagementBusPackageHandler.deletePackage.fail", packagePath), e);
			}
		}
	}

	@Override
	public void statusReceived(String appId, ConfigStatus status) {

		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("ManagementBusPackageHandler.configStatus.received", appId));

		// An appId of app1 gives CACHED_CONFIG_ROOT/app1/config.zip.
		final Path destPath = Paths.get(CACHED_CONFIG_ROOT.toString(), appId, APP_CONFIG_FILE_NAME);

		// Rejects app ids whose normalized path leaves the cache root, such as ../x; such a status
		// is logged and dropped, and its package status is not forwarded either.
		if (!destPath.normalize().startsWith(CACHED_CONFIG_ROOT.normalize())) {
			_logger.error(_resources.getString("ManagementBusPackageHandler.configStatus.save.fail", appId,
					destPath.toString()));
			return;
		}

		try {
			// Runs the file writes with this code's own permissions when a security manager is
			// active; run catches its own exceptions, so a failed write is logged and the package
			// status is still submitted afterward.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				public Void run() {
					try {
						// save the file, replacing any previously cached content
						Files.createDirectories(destPath.getParent());
						Files.write(destPath, status.getConfiguration().toByteArray(), StandardOpenOption.CREATE,
								StandardOpenOption.TRUNCATE_EXISTING);

						if (_logger.isDebugEnabled())
							_logger.debug(_resources.getString("ManagementBusPackageHandler.configStatus.save.success",
									appId, destPath.toString()));
					} catch (Exception e) {
						_logger.error(_resources.getString("ManagementBusPackageHandler.configStatus.save.fail", appId,
								destPath.toString()), e);
					}
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			_logger.error(_resources.getString("ManagementBusPackageHandler.configStatus.save.fail", appId,
					destPath.toString()), e);
			return;
		}

		// submit package status
		if (status != null && status.getPackageStatus() != null) {
			// Forwards the status reported back for the app as a CONFIGURATION task.
			submitPackageStatus(status.getPackageStatus(), TaskType.CONFIGURATION);
		}
	}

	/**
	 * Reads the whole package file into memory; read errors propagate to packageAvailable, which
	 * reports them as a FAILURE.
	 */
	private EdgeConfig createEdgeConfig(String taskId, Path packagePath) throws Exception {
		EdgeConfig.Builder builder = EdgeConfig.newBuilder();
		builder.setTaskId(taskId);
		// Read the configuration file
		try (InputStream is = new FileInputStream(packagePath.toFile())) {
			byte[] fileInBytes = IOUtils.toByteArray(is);
			builder.setConfiguration(ByteString.copyFrom(fileInBytes));
		}
		return builder.build();
	}

	/**
	 * Stamps the start time and the current end time; null or empty messages are left unset
	 * instead of being written as empty strings.
	 */
	private void submitPackageStatus(String taskId, TaskType taskType, TaskStatus status, String statusMessage,
			String detailMessage, long startTime) {

		PackageStatus.Builder builder = PackageStatus.newBuilder();
		builder.setTaskId(taskId);
		builder.setStatus(status);
		builder.setStartTime(Timestamps.fromMillis(startTime));
		builder.setEndTime(Timestamps.fromMillis(System.currentTimeMillis()));
		if (statusMessage != null && statusMessage.length() > 0) {
			builder.setStatusMessage(statusMessage);
		}
		if (detailMessage != null && detailMessage.length() > 0) {
			builder.setStatusDetailedMessage(detailMessage);
		}
		submitPackageStatus(builder.build(), taskType);
	}

	/**
	 * With no gateway bound, the status is logged as an error and discarded, not queued.
	 */
	private void submitPackageStatus(PackageStatus status, TaskType taskType) {

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("ManagementBusPackageHandler.packageStatus.submit", status));
		}

		if (cloudGateway == null) {
			_logger.error(_resources.getString("not.found", "Cloud Gateway service"));
			return;
		}
		cloudGateway.submitStatus(status, taskType);
	}

	// Bind
	@Reference
	public void setConfigComm(IConfigCommInternal configComm) {
		// Rebinding the same service does nothing, so it is not unsubscribed and then subscribed
		// again; otherwise the old service's subscription is dropped before the switch.
		if (configComm != null && configComm.equals(this.configComm)) {
			return;
		}
		// Unsubscribe from old config communications service
		if (this.configComm != null)
			this.configComm.unsubscribeConfigStatus();
		// Set the new config communications service
		this.configComm = configComm;
		// Subscribe to new config communications service
		if (this.configComm != null)
			this.configComm.subscribeConfigStatus(this);
	}

	// Unbind
	public void unsetConfigComm(IConfigCommInternal configComm) {
		// Unsubscribe from config communications service
		if (this.configComm != null)
			this.configComm.unsubscribeConfigStatus();
		// Ignores the argument and clears whatever service is current.
		this.configComm = null;
	}

	@Reference
	public void setCloudGateway(ICloudGateway cloudGateway) {
		this.cloudGateway = cloudGateway;
	}

	public void unsetCloudGateway(ICloudGateway cloudGateway) {
		// Clears the reference whatever argument is passed.
		this.cloudGateway = null;
	}
}
