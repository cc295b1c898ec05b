/*
 * Loads the ManagementBusPackageHandlerResources bundle once through a lazily created shared
 * instance and looks up messages by key, filling placeholders with MessageFormat. A missing bundle
 * or key returns the key itself, so callers always get a string.
 */
package com.ge.dspmicro.packagehandler.managementbus.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementBusPackageHandlerResources {
	private static final String BUNDLE = "ManagementBusPackageHandlerResources";
	private static Logger _logger = LoggerFactory.getLogger(ManagementBusPackageHandlerResources.class);
	private static ManagementBusPackageHandlerResources _resource;
	private ResourceBundle resources;

	/**
	 * A missing bundle is logged and leaves resources null, and getString then returns keys
	 * unchanged.
	 */
	protected ManagementBusPackageHandlerResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee); //$NON-NLS-1$
		}
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterward.
	 */
	public static ManagementBusPackageHandlerResources getInstance() {
		if (_resource == null) {
			_resource = new ManagementBusPackageHandlerResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	/**
	 * A found pattern "Saved {0} to {1}" with args app1 and /p gives "Saved app1 to /p"; a missing
	 * key is used as the pattern itself.
	 */
	public String getString(String key, Object... args) {
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
