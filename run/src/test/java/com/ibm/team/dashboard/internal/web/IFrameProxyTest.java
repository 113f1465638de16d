/*
 * Starts a small JDK HttpServer on a loopback port as the target, and checks that requests through
 * the iframe proxy servlet and through the REST service path reach it. Method, path, query and
 * body must arrive intact, and the target's status and content type must come back. The target's
 * address is URL-encoded once into base and sent as the first path segment after the proxy path.
 * The last test drives IFrameProxyRequestAdaptor directly with a dynamic-proxy request, checking
 * how it folds path and query into a single uri parameter.
 */
package com.ibm.team.dashboard.internal.web;

import static com.ibm.team.dashboard.internal.web.RunningDashboard.get;
import static com.ibm.team.dashboard.internal.web.RunningDashboard.send;
import static com.ibm.team.dashboard.internal.web.RunningDashboard.text;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IFrameProxyTest {

	private static HttpServer target;
	private static String base;

	/** A target that answers 404 for /missing, and else its request back, as text/plain with status 200. */
	@BeforeClass
	public static void startTarget() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back from getAddress when
		// base is built.
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/", exchange -> {
			// The echo is method, raw request URI and body joined by spaces, so a GET without a
			// body ends in a trailing space, as assertProxied expects.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		target.start();
		base = URLEncoder.encode("http://127.0.0.1:" + target.getAddress().getPort(), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stopTarget() {
		target.stop(0);
	}

	private static void assertProxied(String path, String targetPath) throws Exception {
		// Builds proxy path, slash, encoded target, target path and ?a=1; the target must echo
		// "GET " + targetPath + "?a=1 " with status 200.
		HttpResponse<byte[]> response = get(path + "/" + base + targetPath + "?a=1");
		assertEquals(200, response.statusCode());
		assertEquals("text/plain", response.headers().firstValue("Content-Type").get());
		assertEquals("GET " + targetPath + "?a=1 ", text(response));
	}

	@Test
	public void servletProxiesToTheTarget() throws Exception {
		assertProxied(IFrameProxyServlet.PATH, "/some/path");
	}

	@Test
	public void restServiceProxiesToTheTarget() throws Exception {
		// The encoded space in the target path must reach the target still encoded as %20.
		assertProxied("/example/iframeproxy", "/a%20b/c");
	}

	@Test
	public void forwardsBodiesAndErrors() throws Exception {
		HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(RunningDashboard.URL + "/_iframeproxy/" + base + "/form"))
				.POST(HttpRequest.BodyPublishers.ofString("x=1"));
		HttpResponse<byte[]> posted = send(post, "Content-Type", "application/x-www-form-urlencoded");
		// The form body passes through unchanged, and the target echoes it after the path.
		assertEquals("POST /form x=1", text(posted));

		assertEquals(404, get("/_iframeproxy/" + base + "/missing").statusCode());
		// With no target after the proxy path, the servlet answers 500.
		assertEquals(500, get("/_iframeproxy/").statusCode());
	}

	@Test
	public void requestAdaptorShowsTheTargetAsUriParameter() {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getPathInfo":
						// The path as a container hands it over: the encoded target, then the
						// target path with its space already decoded.
						return "/http%3A%2F%2Fhost%3A8000/a b";
					case "getQueryString":
						return "x=1&debug=true";
					case "getHeaderNames":
						return Collections.enumeration(Collections.singleton("Accept"));
					case "getHeaders":
						return Collections.enumeration(Collections.singleton("text/html"));
					default:
						return null;
					}
				});
		IFrameProxyRequestAdaptor adaptor = new IFrameProxyRequestAdaptor(request);
		// Target root, path and query together, encoded once more as a single value: the space's
		// %20 becomes %2520, ? becomes %3F, = becomes %3D and & becomes %26.
		String uri = "http%3A%2F%2Fhost%3A8000%2Fa%2520b%3Fx%3D1%26debug%3Dtrue";
		assertEquals(uri, adaptor.getParameter("uri"));
		assertEquals("uri=" + uri, adaptor.getQueryString());
		// The adaptor replaces the path info with /proxy and moves the real target into the uri
		// parameter.
		assertEquals("/proxy", adaptor.getPathInfo());
		assertEquals("text/html", adaptor.getHeader("Accept"));
		// Cache-Control comes from the adaptor itself; the proxied request only carried Accept.
		assertEquals("no-cache", adaptor.getHeader("Cache-Control"));
		Enumeration<?> names = adaptor.getParameterNames();
		assertEquals("uri", names.nextElement());
	}
}
