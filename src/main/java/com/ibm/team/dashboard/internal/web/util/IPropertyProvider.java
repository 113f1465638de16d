/*
 * Key-to-value lookup behind placeholder substitution; a null result leaves the placeholder
 * unchanged.
 */
package com.ibm.team.dashboard.internal.web.util;

interface IPropertyProvider {

	String get(String key);

}
