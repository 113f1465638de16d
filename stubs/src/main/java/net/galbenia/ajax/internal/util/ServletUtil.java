/*
 * Stand-in for the platform's servlet helper.
 */
package net.galbenia.ajax.internal.util;

import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServletUtil {

    /**
     * Opens a UTF-8 writer on the response, gzip-encoded when the request accepts it. Closing the
     * writer finishes the body.
     */
    public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        response.addHeader("Vary", "Accept-Encoding"); //$NON-NLS-1$ //$NON-NLS-2$
        OutputStream out = response.getOutputStream();
        if (ServletRequestUtil.isEncodingAcceptable(request, "gzip")) { //$NON-NLS-1$
            response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
            out = new GZIPOutputStream(out);
        }
        return new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }
}
