/*
 * Checks against the shared running dashboard that the web bundle's servlets answer only while
 * both that bundle and the Jetty HTTP bundle are active. Each bundle is stopped in turn. With the
 * web bundle stopped, every path gives 404; with Jetty stopped, the connection is refused. Each
 * bundle is restarted in a finally block so later tests still find the server up.
 */
package com.ibm.team.dashboard.internal.web;

import static com.ibm.team.dashboard.internal.web.RunningDashboard.bundle;
import static com.ibm.team.dashboard.internal.web.RunningDashboard.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class ActivatorTest {

	private static final String[] PATHS = { "/viewlet/dashboard.example.chart", "/viewlet-image/dashboard.example.chart",
			"/gadgetAdapter", "/dashboard-template-app", "/_iframeproxy/" };

	/** What each registered servlet answers: the gadget adapter and the proxy answer 500 with no target. */
	private static final int[] ANSWERS = { 200, 200, 500, 200, 500 };

	private static void assertServed() throws Exception {
		for (int i = 0; i < PATHS.length; i++) {
			assertEquals(PATHS[i], ANSWERS[i], get(PATHS[i]).statusCode());
		}
	}

	@Test
	public void registersTheServletsWhileTheHttpServiceIsThere() throws Exception {
		assertServed();

		Bundle web = bundle("com.ibm.team.dashboard.web");
		web.stop();
		try {
			for (String path : PATHS) {
				assertEquals(path, 404, get(path).statusCode());
			}
		} finally {
			web.start();
		}
		assertServed();

		Bundle http = bundle("org.apache.felix.http.jetty");
		http.stop();
		try {
			get(PATHS[0]);
			fail("the HTTP server still answers");
		} catch (IOException e) {
			// gone with the HttpService
		} finally {
			http.start();
		}
		// Jetty opens its connector in the background after a restart, so the port must be waited
		// for before requests succeed again.
		RunningDashboard.awaitServer();
		assertServed();
	}
}
