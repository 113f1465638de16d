/*
 * Forwards an authenticated request to a target URL built from its own path info, URL-decoding the
 * first segment into a base and appending the rest of the path plus any query string, then hands
 * the result to a ProxyOperation.
 */
package com.ibm.team.dashboard.internal.web;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.service.auth.AuthenticatingClientService;
import net.galbenia.ajax.service.auth.RemoteUserException;
import net.galbenia.ajax.service.internal.ProxyOperation;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

public class IFrameProxyServlet extends LoggingHttpServlet {
	public static final String PATH = "/_iframeproxy";
	static final long serialVersionUID = 1L;
	
	// first path segment is the URL-encoded target base, the rest is appended as is
	static final Pattern URL_PATTERN = Pattern.compile("/([^/]+)(.*)");
	
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req = AuthenticatingClientService.wrapIfNecessary(req);
		try {
			// Checks the remote user before any proxying; a RemoteUserException makes this method
			// return without writing anything more.
			AuthenticatingClientService.instance().getRemoteUser(req, resp);
			
			String iframe_url = req.getPathInfo();
			
			if (req.getQueryString() != null) iframe_url += "?" +req.getQueryString();
			
			Matcher matcher = URL_PATTERN.matcher(iframe_url);
            if (!matcher.find()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid URL");
                return;
            }
            String serviceStr = URLDecoder.decode(matcher.group(1), "UTF-8");
            String pathStr = matcher.group(2);
            String targetPath = serviceStr + pathStr;   
			
            ProxyOperation proxyop = new ProxyOperation(req, resp, targetPath);
			proxyop.run();
		} catch (RemoteUserException e) {
			return;
		}
	}
}
