/*
 * Stand-in for the platform's XML helper.
 */
package com.ibm.team.jfs.app.xml.util;

public final class XmlUtil {

    /**
     * Escapes the five characters that XML gives a meaning to, so the text can stand in content
     * or in an attribute value.
     */
    public static String xmlSafe(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': buf.append("&amp;"); break; //$NON-NLS-1$
            case '<': buf.append("&lt;"); break; //$NON-NLS-1$
            case '>': buf.append("&gt;"); break; //$NON-NLS-1$
            case '"': buf.append("&quot;"); break; //$NON-NLS-1$
            case '\'': buf.append("&apos;"); break; //$NON-NLS-1$
            default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
