/*
 * Serves the JSON definition of the viewlet named by the request path, taking its content from
 * ViewletRegistry for the request locale. A matching If-None-Match etag produces a 304 with no
 * body, and an unknown id or a missing path gives a 404.
 */
package com.ibm.team.dashboard.internal.web;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

public class ViewletDefinitionServlet extends LoggingHttpServlet {

	private static final long serialVersionUID = 1L;
	
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		if (path != null) {
			// Path info starts with "/", so "/my.viewlet" yields "my.viewlet".
			String viewletId = path.substring(1);
			ViewletDefinition viewlet = ViewletRegistry.getViewletDefinition(viewletId, req.getLocale());
			if (viewlet != null) {
				String clientEtag = req.getHeader("If-None-Match");
				// Exact string comparison, so a list of etags or a weak etag in the header does
				// not match and the full body is sent.
				if (clientEtag != null && clientEtag.equals(viewlet.etag)) {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
				
				resp.setContentType("application/json");

				if (viewlet.etag != null) {
					resp.setHeader("ETag", viewlet.etag);
				}
				// The content depends on the request locale
				resp.setLocale(req.getLocale());
		        // Tells caches that the body varies with Accept-Language, since the definition was
		        // chosen by request locale.
		        resp.addHeader("Vary", "Accept-Language");
				Writer writer = ServletUtil.negotiateWriter(req, resp);
				try {
					writer.write(viewlet.content);
				} finally {
					writer.close();
				}
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

}
