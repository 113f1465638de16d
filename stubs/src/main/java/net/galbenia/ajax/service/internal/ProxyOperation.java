/*
 * Stand-in for the platform's proxy operation: forwards a request (method, headers but the
 * hop-by-hop ones, body) to a URL and copies the answer's status, headers and body back.
 */
package net.galbenia.ajax.service.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyOperation {

    private static final Set<String> HOP_BY_HOP = Set.of("connection", "keep-alive", "proxy-authenticate", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade", "host", "content-length"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String url;

    public ProxyOperation(HttpServletRequest request, HttpServletResponse response, String url) {
        this.request = request;
        this.response = response;
        this.url = url;
    }

    public void run() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(request.getMethod());
        for (String name : Collections.list(request.getHeaderNames())) {
            if (!HOP_BY_HOP.contains(name.toLowerCase(Locale.ENGLISH))) {
                for (String value : Collections.list(request.getHeaders(name))) {
                    connection.addRequestProperty(name, value);
                }
            }
        }
        if (request.getContentLength() > 0 || request.getHeader("Transfer-Encoding") != null) { //$NON-NLS-1$
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                request.getInputStream().transferTo(out);
            }
        }

        int status = connection.getResponseCode();
        response.setStatus(status);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && !HOP_BY_HOP.contains(header.getKey().toLowerCase(Locale.ENGLISH))) {
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
        }
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null) {
            try (InputStream body = in) {
                body.transferTo(response.getOutputStream());
            }
        }
    }
}
