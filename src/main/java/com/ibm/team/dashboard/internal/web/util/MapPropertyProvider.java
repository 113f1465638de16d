package com.ibm.team.dashboard.internal.web.util;

import java.util.Map;

/**
 * Property values from a map; a key it lacks, or maps to null, gives null.
 */
class MapPropertyProvider implements IPropertyProvider {

	private final Map<String, String> variables;

	MapPropertyProvider(Map<String, String> variables) {
		this.variables = variables;
	}

	public String get(String key) {
		return variables.get(key);
	}

}
