// Stand-in for Predix Machine's management bus config communication (the host's, not served anywhere):
// keeps the subscribed listener and what is published to each app, and relays an app's status as the bus does.
package com.ge.dspmicro.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ge.dspmicro.managementbus.api.config.internal.IConfigCommInternal;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigStatusListener;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

public class ConfigCommStandIn implements IConfigCommInternal {

	public final Map<String, List<EdgeConfig>> published = new LinkedHashMap<>();
	public IConfigStatusListener listener;

	@Override
	public void publishConfig(String appId, EdgeConfig config) {
		published.computeIfAbsent(appId, k -> new ArrayList<>()).add(config);
		System.out.println("bus: published task " + config.getTaskId() + " to " + appId + " ("
				+ config.getConfiguration().size() + " bytes)");
	}

	@Override
	public void subscribeConfigStatus(IConfigStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void unsubscribeConfigStatus() {
		this.listener = null;
	}

	// An app reports its configuration status over the bus
	public void relay(String appId, ConfigStatus status) {
		if (listener != null)
			listener.statusReceived(appId, status);
	}
}
