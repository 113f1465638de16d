/*
 * Replaces placeholders in text with values from a map or resource bundle, optionally escaping
 * each value for XML. Both public substitute overloads wrap their source in an IPropertyProvider
 * and delegate to one private loop, which scans with the given pattern and needs group 1 to hold
 * the key.
 */
package com.ibm.team.dashboard.internal.web.util;

import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("restriction")
public class StringUtil {

	/**
	 * Matches ${key}; group 1 is the text inside the braces, so ${user.name} looks up user.name.
	 */
	public static final Pattern DOLLAR_SIGN_BRACES = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

	/**
	 * Matches %key, where the key is letters, digits, underscores, hyphens or dots, so %app.title
	 * looks up app.title.
	 */
	public static final Pattern PERCENT_PREFIXED = Pattern.compile("%([a-zA-Z_0-9\\-\\.]+)"); //$NON-NLS-1$

	public enum Format {

		XML,
	}

	public static String substitute(String content, Pattern pattern, Map<String, String> variables, Format format) {
		return substitute(content, pattern, new MapPropertyProvider(variables), format);
	}

	public static String substitute(String content, Pattern pattern, ResourceBundle resourceBundle, Format format) {
		return substitute(content, pattern, new ResourcePropertyProvider(resourceBundle), format);
	}

	private static String substitute(String content, Pattern pattern, IPropertyProvider propertyProvider, Format format) {
		StringBuffer buf = new StringBuffer();
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			String value = propertyProvider.get(matcher.group(1));
			// A key with no value is skipped, so its placeholder stays as written and is copied
			// out later by appendTail.
			if (value != null) {
				switch (format) {
				case XML:
					value = XmlUtil.xmlSafe(value);
					break;
				default:
					break;
				}
				// Quoting stops a $ or backslash in the value from being read as a group reference
				// or escape.
				matcher.appendReplacement(buf, Matcher.quoteReplacement(value));
			}
		}
		matcher.appendTail(buf);
		return buf.toString();
	}

}
