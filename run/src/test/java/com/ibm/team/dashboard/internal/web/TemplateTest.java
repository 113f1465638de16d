/*
 * Checks the personal dashboard template served at /dashboard-template-app. The tests cover its
 * RDF content type, the server URLs filled in, labels per Accept-Language, conditional GET by
 * ETag, and 406 when Accept rules out RDF. The last test calls StringUtil.substitute directly for
 * both its ${name} and %key placeholder styles with XML escaping.
 */
package com.ibm.team.dashboard.internal.web;

import static com.ibm.team.dashboard.internal.web.RunningDashboard.get;
import static com.ibm.team.dashboard.internal.web.RunningDashboard.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.dashboard.internal.web.util.StringUtil;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import org.junit.Test;

public class TemplateTest {

	private static final String RDF = "application/rdf+xml";

	@Test
	public void servesThePersonalDashboardTemplate() throws Exception {
		HttpResponse<byte[]> english = get("/dashboard-template-app", "Accept", RDF, "Accept-Language", "en");
		assertEquals(200, english.statusCode());
		assertEquals("application/rdf+xml;charset=utf-8", english.headers().firstValue("Content-Type").get().toLowerCase());
		assertTrue(english.headers().firstValue("Last-Modified").isPresent());
		String template = text(english);
		assertTrue(template, template.contains("rdf:about=\"" + RunningDashboard.URL + "/dashboards/personal\""));
		assertTrue(template, template.contains("rdf:resource=\"" + RunningDashboard.URL + "/jts\""));
		// The encoded server root appears as element text.
		assertTrue(template, template.contains(">http%3A%2F%2F127.0.0.1%3A" + RunningDashboard.PORT + "<"));
		assertTrue(template, template.contains(">My Dashboard<"));
		// An unknown %key is left in the output as written.
		assertTrue(template, template.contains(">%template.undefined<"));

		String german = text(get("/dashboard-template-app", "Accept", RDF, "Accept-Language", "de"));
		assertTrue(german, german.contains(">Mein Dashboard<"));
		assertTrue(german, german.contains(">\u00dcbersicht<"));

		String etag = english.headers().firstValue("ETag").get();
		HttpResponse<byte[]> again = get("/dashboard-template-app", "Accept", RDF, "Accept-Language", "en", "If-None-Match", etag);
		// Sending back the same ETag gives 304 with an empty body.
		assertEquals(304, again.statusCode());
		assertEquals(0, again.body().length);
	}

	@Test
	public void refusesWhatAcceptRefuses() throws Exception {
		assertEquals(406, get("/dashboard-template-app", "Accept", "text/html").statusCode());
		assertEquals(406, get("/dashboard-template-app", "Accept", "application/*;q=0.5, application/rdf+xml;q=0").statusCode());
		// The wildcard at q=0.5 is enough when nothing refuses RDF.
		assertEquals(200, get("/dashboard-template-app", "Accept", "text/html, application/*;q=0.5").statusCode());
	}

	@Test
	public void substitutesEscapedValuesAndKeepsUnknownKeys() {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("a", "<&>\"'");
		vars.put("b", "$1 \\");
		// Each value is XML-escaped, while $ and backslash pass through literally; the unknown
		// ${c} is left as it stands.
		assertEquals("&lt;&amp;&gt;&quot;&apos; $1 \\ ${c}",
				StringUtil.substitute("${a} ${b} ${c}", StringUtil.DOLLAR_SIGN_BRACES, vars, StringUtil.Format.XML));

		ListResourceBundle bundle = new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[][] { { "known.key", "R&D" } };
			}
		};
		// The %known.key placeholder is looked up in the bundle and escaped; %unknown is kept.
		assertEquals("R&amp;D %unknown", StringUtil.substitute("%known.key %unknown", StringUtil.PERCENT_PREFIXED, bundle, StringUtil.Format.XML));
	}
}
