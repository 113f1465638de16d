/*
 * Checks the viewlet definition and viewlet image servlets against the running dashboard, and how
 * faulty contributions from the bad-viewlets test bundle are handled. Definitions come wrapped in
 * a JSON envelope, which definition unwraps to the single definition inside. The image is compared
 * byte for byte with the example's icon file on disk, both plain and gzipped, and ETag
 * revalidation is checked for both servlets.
 */
package com.ibm.team.dashboard.internal.web;

import static com.ibm.team.dashboard.internal.web.RunningDashboard.get;
import static com.ibm.team.dashboard.internal.web.RunningDashboard.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ViewletTest {

	private static final String CHART = "dashboard.example.chart";

	/** The one viewlet definition inside the envelope that /viewlet/{id} answers. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> definition(HttpResponse<byte[]> response) throws Exception {
		// Walks soapenv:Body, response, returnValue and values to the first element; a missing
		// level throws.
		Map<String, Object> envelope = (Map<String, Object>) new JSONParser().parse(text(response));
		Map<String, Object> body = (Map<String, Object>) envelope.get("soapenv:Body");
		Map<String, Object> returnValue = (Map<String, Object>) ((Map<String, Object>) body.get("response")).get("returnValue");
		return (Map<String, Object>) ((List<Object>) returnValue.get("values")).get(0);
	}

	@Test
	public void servesTheViewletDefinitionPerLanguage() throws Exception {
		HttpResponse<byte[]> english = get("/viewlet/" + CHART, "Accept-Language", "en");
		assertEquals(200, english.statusCode());
		Map<String, Object> definition = definition(english);
		assertEquals("Work Chart", definition.get("name"));
		assertEquals("PROJECT_AREA", definition.get("appliesTo"));
		// json-simple parses whole numbers as Long, hence 300L.
		assertEquals(300L, definition.get("refreshInterval"));
		// Here the icon path is relative; the catalog gives it as an absolute URL.
		assertEquals("dashboard.example/icons/chart.png", definition.get("icon"));
		assertEquals(RunningDashboard.URL, definition.get("serviceRoot"));
		// Four definitions, matching the four gadget preferences without an underscore.
		assertEquals(4, ((List<?>) definition.get("preferenceDefinitions")).size());

		assertEquals("Arbeitsdiagramm", definition(get("/viewlet/" + CHART, "Accept-Language", "de")).get("name"));

		String etag = english.headers().firstValue("ETag").get();
		HttpResponse<byte[]> again = get("/viewlet/" + CHART, "Accept-Language", "en", "If-None-Match", etag);
		assertEquals(304, again.statusCode());
		assertEquals(0, again.body().length);

		assertEquals(404, get("/viewlet/no.such.viewlet").statusCode());
	}

	@Test
	public void servesTheViewletImage() throws Exception {
		// Relative to the run directory, reading the icon from the example's sources.
		byte[] icon = Files.readAllBytes(Path.of("../example/src/main/resources/icons/chart.png"));

		HttpResponse<byte[]> plain = get("/viewlet-image/" + CHART);
		assertEquals(200, plain.statusCode());
		assertTrue(plain.headers().firstValue("Content-Type").get().startsWith("image/png"));
		// Without Accept-Encoding: gzip, the image is sent uncompressed.
		assertFalse(plain.headers().firstValue("Content-Encoding").isPresent());
		assertArrayEquals(icon, plain.body());

		HttpResponse<byte[]> gzipped = get("/viewlet-image/" + CHART, "Accept-Encoding", "gzip");
		assertEquals("gzip", gzipped.headers().firstValue("Content-Encoding").get());
		// HttpClient does not decode gzip itself, so the body is decompressed here before
		// comparing.
		assertArrayEquals(icon, new GZIPInputStream(new ByteArrayInputStream(gzipped.body())).readAllBytes());

		String etag = plain.headers().firstValue("ETag").get();
		// The ETag of the plain response is accepted here without Accept-Encoding.
		assertEquals(304, get("/viewlet-image/" + CHART, "If-None-Match", etag).statusCode());
		assertEquals(404, get("/viewlet-image/no.such.viewlet").statusCode());
	}

	@Test
	public void dropsOnlyWhatIsFaulty() throws Exception {
		// a missing required attribute or a bad integer drops that viewlet, and no other
		assertEquals(404, get("/viewlet/test.no-widget").statusCode());
		assertEquals(404, get("/viewlet/test.bad-integer").statusCode());

		// a bad boolean takes the attribute's default
		Map<String, Object> badBoolean = definition(get("/viewlet/test.bad-boolean"));
		// True and false are the attributes' defaults, used in place of the unreadable values.
		assertEquals(Boolean.TRUE, badBoolean.get("closable"));
		assertEquals(Boolean.FALSE, badBoolean.get("editable"));

		// a bad preference definition drops only itself
		List<?> preferences = (List<?>) definition(get("/viewlet/test.bad-preference")).get("preferenceDefinitions");
		assertEquals(1, preferences.size());
		assertEquals("good", ((Map<?, ?>) preferences.get(0)).get("id"));
		// A viewlet with no preferences has no preferenceDefinitions key at all, rather than an
		// empty list.
		assertNull(definition(get("/viewlet/test.bad-boolean")).get("preferenceDefinitions"));
	}
}
