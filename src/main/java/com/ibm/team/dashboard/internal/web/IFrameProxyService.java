package com.ibm.team.dashboard.internal.web;

import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.service.internal.ProxyOperation;

/**
 * Proxy service for JavaScript requests for javascript running inside
 * dashboard widgets
 */
@SuppressWarnings("boxing")
public class IFrameProxyService extends TeamRawService {

    static final Pattern URL_PATTERN = Pattern.compile("([^/]+)(.*)");

    public interface Bogus extends ITeamRestService {
    }

    /**
     * Forwards the request to the URL given by the decoded first path segment
     * followed by the rest of the path and the query string.
     */
    @Override
	public void service(String serviceId, String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException {
    	
		if (request.getQueryString() != null) {
			pathInfo += "?" + request.getQueryString();
		}
    	
        Matcher matcher = URL_PATTERN.matcher(pathInfo);
        if (!matcher.find()) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid URL");
            return;
        }

        String base = URLDecoder.decode(matcher.group(1), "UTF-8");
        String path = matcher.group(2); // already encoded
        String url = base + path;

        new ProxyOperation(request, response, url).run();
    }

}
