// Stand-in for Predix Machine's API (the host's, not served anywhere): only the members the handler calls.
package com.ge.dspmicro.managementbus.api.config.internal;

import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;

public interface IConfigStatusListener {

	void statusReceived(String appId, ConfigStatus status);
}
