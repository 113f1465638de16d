/*
 * Stand-in for the platform's request helper: reads Accept and Accept-Encoding as HTTP defines
 * them, the most specific matching range giving the quality, and a quality of 0 refusing.
 */
package com.ibm.team.jfs.app.servlet.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public final class ServletRequestUtil {

    /**
     * @param defaultAccept the Accept value taken when the request has none; null accepts all
     */
    public static boolean isMimeTypeAcceptable(HttpServletRequest request, String mimeType, String defaultAccept) {
        String accept = request.getHeader("Accept"); //$NON-NLS-1$
        if (accept == null) {
            accept = defaultAccept;
        }
        return accept == null || quality(accept, mimeType) > 0;
    }

    /**
     * A request with no Accept-Encoding asks for no content coding.
     */
    public static boolean isEncodingAcceptable(HttpServletRequest request, String encoding) {
        String accept = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
        return accept != null && quality(accept, encoding) > 0;
    }

    private static float quality(String header, String value) {
        value = value.toLowerCase(Locale.ENGLISH);
        float quality = 0;
        int bestSpecificity = -1;
        for (String range : header.split(",")) { //$NON-NLS-1$
            String[] parts = range.split(";"); //$NON-NLS-1$
            String token = parts[0].trim().toLowerCase(Locale.ENGLISH);
            int specificity = -1;
            if (token.equals(value)) {
                specificity = 2;
            } else if (token.endsWith("/*") && value.startsWith(token.substring(0, token.length() - 1))) { //$NON-NLS-1$
                specificity = 1;
            } else if (token.equals("*") || token.equals("*/*")) { //$NON-NLS-1$ //$NON-NLS-2$
                specificity = 0;
            }
            if (specificity > bestSpecificity) {
                bestSpecificity = specificity;
                quality = 1;
                for (int i = 1; i < parts.length; i++) {
                    String param = parts[i].trim();
                    if (param.startsWith("q=")) { //$NON-NLS-1$
                        try {
                            quality = Float.parseFloat(param.substring(2));
                        } catch (NumberFormatException e) {
                            quality = 0;
                        }
                    }
                }
            }
        }
        return quality;
    }
}
