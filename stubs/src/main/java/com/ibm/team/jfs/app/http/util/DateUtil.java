/*
 * Stand-in for the platform's HTTP date helper.
 */
package com.ibm.team.jfs.app.http.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {

    /**
     * @return the date as HTTP writes it, for example "Sun, 06 Nov 1994 08:49:37 GMT"
     */
    public static String formatTimeRFC822(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US); //$NON-NLS-1$
        format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        return format.format(date);
    }
}
