package com.ibm.team.dashboard.internal.web.util;

import java.util.ResourceBundle;

/**
 * Property values from a resource bundle; a key it lacks gives null.
 */
class ResourcePropertyProvider implements IPropertyProvider {

	private final ResourceBundle resourceBundle;

	ResourcePropertyProvider(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public String get(String key) {
		return resourceBundle.containsKey(key) ? resourceBundle.getString(key) : null;
	}

}
