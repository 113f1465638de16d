/*
 * Stand-in for the platform's URI helper.
 */
package com.ibm.team.jfs.app.http.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UriUtil {

    /**
     * Percent-encodes a URI component as UTF-8, a space as %20; null stays null.
     */
    public static String encode(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
