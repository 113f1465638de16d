/*
 * Wraps an incoming request so that it presents itself as a request for the path /proxy. Its only
 * parameter, uri, holds an address rebuilt from the original path info and query string. Headers
 * and the uri parameter are copied out of the wrapped request once, in the constructor, and the
 * header and parameter getters answer from those copies. Header names match regardless of case,
 * and a query containing debug=true adds a no-cache Cache-Control header.
 */
package com.ibm.team.dashboard.internal.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IFrameProxyRequestAdaptor extends HttpServletRequestWrapper {

	private static final Log LOG = LogFactory.getLog(IFrameProxyRequestAdaptor.class);
	private static final String PARAM_URI = "uri";
	/**
	 * Keys compare case-insensitively, and each list keeps that header's repeated values in order.
	 */
	private Map<String, List<String>> headerMap;
	/**
	 * Holds the single key uri, whose list has exactly one already-encoded value.
	 */
	private Map<String, List<String>> parameterMap;

	public IFrameProxyRequestAdaptor(final HttpServletRequest req) {
		super(req);
		// Both maps are read from the argument request, so the overridden getPathInfo and
		// getQueryString below do not affect them.
		headerMap = adaptHeaderMap(req);
		parameterMap = adaptParameterMap(req);
	}

	@Override
	public String getHeader(final String name) {
		final List<String> list = headerMap.get(name);
		// A header present but with no values answers null, the same as an absent one.
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Enumeration getHeaderNames() {
		return Collections.enumeration(headerMap.keySet());
	}

	@Override
	public Enumeration getHeaders(final String name) {
		final List<String> list = headerMap.get(name);
		// An unknown name yields an empty enumeration rather than null.
		return list != null ? Collections.enumeration(list) : Collections.enumeration(Collections.EMPTY_LIST);
	}

	@Override
	public String getParameter(final String name) {
		final List<String> list = parameterMap.get(name);
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}

	@Override
	public Map getParameterMap() {
		// A new map of fresh arrays is built on each call, so changing it does not reach the
		// stored parameters.
		final Map<String, String[]> map = new HashMap<String, String[]>();
		for (final String name : parameterMap.keySet()) {
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	@Override
	public Enumeration getParameterNames() {
		return Collections.enumeration(parameterMap.keySet());
	}

	@Override
	public String[] getParameterValues(final String name) {
		final List<String> list = parameterMap.get(name);
		// An unknown name yields an empty array rather than null.
		return list != null ? list.toArray(new String[list.size()]) : new String[0];
	}

	// FAKE OUT
	@Override
	public String getPathInfo() {
		// Reports /proxy whatever the real path was; the real path survives only inside the uri
		// parameter.
		return "/proxy";
	}

	// FAKE OUT
	@Override
	public String getQueryString() {
		// The stored uri value is already encoded and is appended as is, giving for example
		// uri=x%2Fy%2Fa%2520b%3Fk%3D1.
		return new StringBuilder()
			.append(PARAM_URI)
			.append("=")
			.append(parameterMap.get(PARAM_URI).get(0))
			.toString();
	}

	private Map<String, List<String>> adaptHeaderMap(final HttpServletRequest req) {
		final Map<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		for (final Enumeration en = req.getHeaderNames(); en.hasMoreElements();) {
			final String name = (String)en.nextElement();
			final Enumeration en2 = req.getHeaders(name);
			final List<String> list = new ArrayList<String>();
			while (en2.hasMoreElements()) {
				list.add((String) en2.nextElement());
			}
			map.put(name, list);
		}
		boolean isDebug = false;
		final String query = req.getQueryString();
		if (query != null) {
			for (final StringTokenizer tok = new StringTokenizer(query, "&"); tok.hasMoreTokens();) {
				final String token = tok.nextToken();
				// Only the exact token debug=true counts; debug=TRUE or a bare debug does not.
				if (token.equals("debug=true")) {
					isDebug = true;
					break;
				}
			}
		}
		if (isDebug) {
			// Replaces any Cache-Control values the client sent, whatever the case of their name.
			map.put("Cache-Control", Arrays.asList(new String[] { "no-cache" }));
		}
		return map;
	}

	private Map<String, List<String>> adaptParameterMap(final HttpServletRequest req) {
		final StringBuilder buf = new StringBuilder();
		// Path info must be non-null and at least one character long, or this line throws.
		final String path = req.getPathInfo().substring(1);
		int index = path.indexOf('/');
		if (index == -1) {
			// With no further slash, the whole path is the first segment.
			index = path.length();
		}
		// Only the first segment is percent-decoded; the rest keeps its encoding, with literal
		// spaces turned into %20.
		final String seg1 = decodeURIComponent(path.substring(0, index));
		buf.append(seg1);
		buf.append(path.substring(index).replaceAll(" ", "%20"));
		final String queryString = req.getQueryString();
		if (queryString != null) {
			buf.append('?');
			buf.append(queryString);
		}
		final String uri = buf.toString();
		final Map<String, List<String>> map = new HashMap<String, List<String>>();
		// For path info /x%2Fy/a b and query k=1, seg1 decodes to x/y, the rest becomes /a%20b,
		// uri is x/y/a%20b?k=1, and the stored value is x%2Fy%2Fa%2520b%3Fk%3D1.
		map.put(PARAM_URI, Arrays.asList(new String[] {
			encodeURIComponent(uri)
		}));
		return map;
	}

	private static String encodeURIComponent(final String str) {
		try {
			// URLEncoder writes spaces as +, and turning every + into %20 is exact because a
			// literal + in the input comes out as %2B.
			return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
		} catch (final UnsupportedEncodingException e) {
			final String msg = new StringBuilder().append("Error escaping URL segment \"").append(str).append("\" for dashboard URL").toString();
			LOG.error(msg, e);
		}
		// Reached only after the exception, and returns the input unencoded; UTF-8 is a charset
		// every Java platform must support.
		return str;
	}

	private static String decodeURIComponent(final String str) {
		try {
			// URLDecoder also turns + into a space, and a malformed percent sequence throws
			// IllegalArgumentException, which is not caught here.
			return URLDecoder.decode(str, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			final String msg = new StringBuilder().append("Error decoding URL segment \"").append(str).append("\" for dashboard URL").toString();
			LOG.error(msg, e);
		}
		return str;
	}
}
