// Stand-in for Predix Machine's API (the host's, not served anywhere): only the members the handler calls.
package com.ge.dspmicro.managementbus.api.config.internal;

import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

public interface IConfigCommInternal {

	void publishConfig(String appId, EdgeConfig config);

	void subscribeConfigStatus(IConfigStatusListener listener);

	void unsubscribeConfigStatus();
}
