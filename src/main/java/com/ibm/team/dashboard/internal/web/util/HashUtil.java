package com.ibm.team.dashboard.internal.web.util;

/**
 * Short hashes for ETags.
 */
public class HashUtil {

	/**
	 * @return the value's hash in hexadecimal, the same for the same value
	 */
	public static String hash(long value) {
		return Integer.toHexString(Long.hashCode(value));
	}

}
