/*
 * Requests the gadget adapter servlet and parses its XML answer with the DOM, to check the gadget
 * it builds from a viewlet definition or from a catalog entry. Helpers fetch and parse a gadget,
 * index its UserPref elements by name and pick the first element with a tag. The tests then check
 * titles, preference datatypes and defaults, the content and OAuth URLs, and the error statuses
 * for missing, unknown and non-gadget viewlets.
 */
package com.ibm.team.dashboard.internal.web;

import static com.ibm.team.dashboard.internal.web.RunningDashboard.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GadgetTest {

	/**
	 * Asserts 200 before parsing, so a failed request shows up as a status mismatch rather than as
	 * a parse error on an error page.
	 */
	private static Document gadget(String query) throws Exception {
		HttpResponse<byte[]> response = get("/gadgetAdapter?" + query);
		assertEquals(200, response.statusCode());
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body()));
	}

	/** Each UserPref by name. */
	private static Map<String, Element> userPrefs(Document gadget) {
		// A later UserPref with the same name replaces an earlier one, so the map's size counts
		// distinct names.
		Map<String, Element> prefs = new HashMap<String, Element>();
		NodeList list = gadget.getElementsByTagName("UserPref");
		for (int i = 0; i < list.getLength(); i++) {
			Element pref = (Element) list.item(i);
			prefs.put(pref.getAttribute("name"), pref);
		}
		return prefs;
	}

	private static Element first(Document document, String tag) {
		// Gives null when the tag is absent, so the caller's getAttribute then throws a
		// NullPointerException.
		return (Element) document.getElementsByTagName(tag).item(0);
	}

	@Test
	public void servesTheViewletAsGadget() throws Exception {
		Document gadget = gadget("viewletDefinitionId=dashboard.example.chart&debug=true");
		assertEquals("Work Chart", first(gadget, "ModulePrefs").getAttribute("title"));

		Map<String, Element> prefs = userPrefs(gadget);
		// The nine are the four viewlet preferences (query_name, show_legend, chart_kind,
		// last_run) plus the five whose names start with an underscore.
		assertEquals(9, prefs.size());
		assertEquals("string", prefs.get("query_name").getAttribute("datatype"));
		// Defaults come back URL-encoded, so a space reads as %20.
		assertEquals("Open%20items", prefs.get("query_name").getAttribute("default_value"));
		assertEquals("bool", prefs.get("show_legend").getAttribute("datatype"));
		assertEquals("enum", prefs.get("chart_kind").getAttribute("datatype"));
		assertEquals(2, prefs.get("chart_kind").getElementsByTagName("EnumValue").getLength());
		assertEquals("hidden", prefs.get("last_run").getAttribute("datatype"));
		assertEquals("Work%20Chart", prefs.get("_viewletTitle").getAttribute("default_value"));
		assertEquals("hidden", prefs.get("_viewletContentMemento").getAttribute("datatype"));
		assertEquals("hidden", prefs.get("_scope").getAttribute("datatype"));
		assertEquals("hidden", prefs.get("_scopeItem").getAttribute("datatype"));
		assertEquals("bool", prefs.get("_scopeSubteams").getAttribute("datatype"));
		assertEquals("Include subteams", prefs.get("_scopeSubteams").getAttribute("display_name"));

		String content = first(gadget, "Content").getTextContent();
		// The request's debug flag is carried into the module URL; the catalog-entry test checks
		// that it is absent when not asked for.
		assertTrue(content, content.contains(RunningDashboard.URL + "/_gadget-modules/dashboard.example.chart?debug=true&context=gadgetAdapter"));
		assertEquals(RunningDashboard.URL + "/jts/oauth-access-token", first(gadget, "Access").getAttribute("url"));
		assertEquals(RunningDashboard.URL + "/jts/oauth-request-token", first(gadget, "Request").getAttribute("url"));
		assertEquals(RunningDashboard.URL + "/jts/oauth-authorize", first(gadget, "Authorization").getAttribute("url"));
	}

	@Test
	public void takesTheCatalogEntryAndThePreferenceDefaultsInOrder() throws Exception {
		// The request parameter query-name sets the default of the query_name preference, which
		// outranks the entry's own value.
		Document gadget = gadget("viewletEntryId=dashboard.example.entry.chart&query-name=Mine");
		Element modulePrefs = first(gadget, "ModulePrefs");
		assertEquals("Work Chart in Bars", modulePrefs.getAttribute("title"));
		assertEquals("Open work items as a bar chart", modulePrefs.getAttribute("description"));
		String image = RunningDashboard.URL + "/dashboard.example/icons/chart.png";
		assertEquals(image, modulePrefs.getAttribute("screenshot"));
		assertEquals(image, modulePrefs.getAttribute("thumbnail"));
		assertEquals(image, first(gadget, "Link").getAttribute("href"));

		Map<String, Element> prefs = userPrefs(gadget);
		assertEquals("Mine", prefs.get("query_name").getAttribute("default_value")); // the request's, before the entry's
		assertEquals("bar", prefs.get("chart_kind").getAttribute("default_value")); // the entry's, before the definition's
		assertEquals("true", prefs.get("show_legend").getAttribute("default_value")); // the definition's
		// No level supplies a default for last_run, so the attribute is empty.
		assertEquals("", prefs.get("last_run").getAttribute("default_value"));
		assertTrue(!first(gadget, "Content").getTextContent().contains("debug=true"));
	}

	@Test
	public void answersErrors() throws Exception {
		// A request with no id answers 500, and an unknown id answers 404. Notes answers 501,
		// whether asked by definition or by entry; the catalog marks that entry not gadgetable.
		assertEquals(500, get("/gadgetAdapter").statusCode());
		assertEquals(404, get("/gadgetAdapter?viewletDefinitionId=no.such.viewlet").statusCode());
		assertEquals(404, get("/gadgetAdapter?viewletEntryId=no.such.entry").statusCode());
		assertEquals(501, get("/gadgetAdapter?viewletDefinitionId=dashboard.example.notes").statusCode());
		assertEquals(501, get("/gadgetAdapter?viewletEntryId=dashboard.example.entry.notes").statusCode());
	}
}
