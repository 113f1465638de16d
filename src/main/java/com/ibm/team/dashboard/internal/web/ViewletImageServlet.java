/*
 * Serves a viewlet image from ViewletRegistry by the id taken from the request path. A matching
 * If-None-Match etag gives a 304, and a missing path or unknown id gives a 404. Each of these
 * responses is committed at once with flushBuffer. When the client accepts gzip, the bytes are
 * compressed on the way out.
 */
package com.ibm.team.dashboard.internal.web;

import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.servlets.LoggingHttpServlet;

public class ViewletImageServlet extends LoggingHttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		if (path != null) {
			String viewletId = path.substring(1);
			ViewletImage viewlet = ViewletRegistry.getViewletImage(viewletId);
			if (viewlet != null) {
				
				String clientEtag = req.getHeader("If-None-Match");
				if (clientEtag != null && clientEtag.equals(viewlet.etag)) {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					resp.flushBuffer();
					return;
				}
				
				if (viewlet.contentType != null) {
					resp.setContentType(viewlet.contentType);
				}
				
				resp.setCharacterEncoding("UTF-8");

				if (viewlet.etag != null) {
					resp.setHeader("ETag", viewlet.etag);
				}
				
				// All other headers are set before the stream is obtained, because
				// negotiateOutputStream may add Content-Encoding and writing commits the response.
				OutputStream out = negotiateOutputStream(req, resp);
				try {
					out.write(viewlet.content);
				} finally {
					// Closing also finishes a GZIPOutputStream by writing its trailer; without the
					// close, a gzip client would get a truncated stream.
					out.close();
				}
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				resp.flushBuffer();
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			resp.flushBuffer();
		}
	}

	/**
	 * When the request accepts gzip, sets Content-Encoding to gzip and wraps the response stream;
	 * otherwise returns the plain stream.
	 */
	private OutputStream negotiateOutputStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (ServletRequestUtil.isEncodingAcceptable(request, "gzip")) {
			response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			return new GZIPOutputStream(response.getOutputStream());
		}
		return response.getOutputStream();
	}
}
