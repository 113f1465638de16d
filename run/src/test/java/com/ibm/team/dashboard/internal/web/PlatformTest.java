/*
 * Checks the example bundle's services under /example against the running dashboard: the Dojo
 * configuration module, the JSON viewlet catalog per language and client version, and the
 * initializer. Two tests load ViewletCatalog through the web bundle's class loader and call it by
 * reflection. A class loaded by another loader is a different class from the one on the test
 * classpath, so direct calls would not work. One of them passes createProcessEntry a dynamic proxy
 * of an element interface loaded from the dashboard.platform.stubs bundle.
 */
package com.ibm.team.dashboard.internal.web;

import static com.ibm.team.dashboard.internal.web.RunningDashboard.bundle;
import static com.ibm.team.dashboard.internal.web.RunningDashboard.get;
import static com.ibm.team.dashboard.internal.web.RunningDashboard.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class PlatformTest {

	private static final String MODULE = "com.ibm.team.dashboard.web.ui.internal.DashboardConfiguration";

	/** The example's catalog entries by id, in the language asked. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> catalog(String query, String language) throws Exception {
		// Entries are keyed by their string id; if an id repeats, only the last entry with it is
		// kept.
		Map<String, Map<String, Object>> entries = new HashMap<String, Map<String, Object>>();
		// Accept-Language picks the language of titles, descriptions and categories, as the German
		// title check shows.
		for (Object entry : (List<Object>) new JSONParser().parse(text(get("/example/catalog" + query, "Accept-Language", language)))) {
			entries.put((String) ((Map<String, Object>) entry).get("id"), (Map<String, Object>) entry);
		}
		return entries;
	}

	@Test
	public void configurationModuleHasTheContributionAndTheDefaults() throws Exception {
		HttpResponse<byte[]> response = get("/example/configuration");
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/javascript"));
		assertTrue(response.headers().firstValue("ETag").isPresent());
		String module = text(response);
		// The module is the provide call, a newline, the module name, '=', a JSON object and a
		// final ';'. The JSON between preamble and semicolon is cut out and parsed.
		String preamble = "dojo.provide(\"" + MODULE + "\");\n" + MODULE + "=";
		assertTrue(module, module.startsWith(preamble) && module.endsWith(";"));
		Map<?, ?> config = (Map<?, ?>) new JSONParser().parse(module.substring(preamble.length(), module.length() - 1));
		Map<?, ?> hrefs = (Map<?, ?>) config.get("hrefs");
		assertEquals("/example/projects", hrefs.get("allProjects"));
		// The ${...} placeholders stay in the configuration for the client to fill.
		assertEquals("/example/projects/${projectName}/teams/${team}", hrefs.get("teamDashboard"));
		assertEquals("/web/projects/${projectName}#action=com.ibm.team.dashboard.viewDashboard", hrefs.get("projectDashboard"));
		assertEquals("/web/projects/${projectName}#action=com.ibm.team.dashboard.viewAllDashboards", hrefs.get("allProjectDashboards"));
		assertEquals(Arrays.asList("dashboard.example.TeamsWidget", "dashboard.example.PeopleWidget"), config.get("projectDetails"));
		assertEquals(Arrays.asList("dashboard.example.PeopleWidget"), config.get("teamDetails"));
	}

	@Test
	public void catalogListsTheEntries() throws Exception {
		Map<String, Map<String, Object>> entries = catalog("", "en");
		Map<String, Object> chart = entries.get("dashboard.example.entry.chart");
		assertEquals("Work Chart in Bars", chart.get("title"));
		assertEquals("Open work items as a bar chart", chart.get("description"));
		assertEquals(Arrays.asList("Charts", "Example"), chart.get("categories"));
		assertEquals(RunningDashboard.URL + "/dashboard.example/icons/chart.png", chart.get("icon"));
		Map<?, ?> preferences = (Map<?, ?>) chart.get("preferences");
		assertEquals("bar", preferences.get("chart-kind"));
		assertEquals("My items", preferences.get("query-name"));
		assertEquals(Boolean.TRUE, chart.get("gadgetable"));

		Map<String, Object> notes = entries.get("dashboard.example.entry.notes");
		// The notes entry has no title or description of its own; the title falls back to the
		// definition's, and the description comes back as an empty string rather than absent.
		assertEquals("Notes", notes.get("title")); // the definition's, the entry having none
		assertEquals("", notes.get("description"));
		assertEquals(Arrays.asList("Example"), notes.get("categories"));
		assertEquals(Boolean.FALSE, notes.get("gadgetable"));

		assertEquals("Arbeitsdiagramm in Balken", catalog("", "de").get("dashboard.example.entry.chart").get("title"));
	}

	@Test
	public void catalogWidgetUriDependsOnTheClientVersion() throws Exception {
		// Without clientVersion, the widget URI is the REST service's viewletDefinitions call,
		// with webUIRoot set to the encoded server root. With clientVersion=7, it is the plain
		// /viewlet path.
		assertEquals(RunningDashboard.URL + "/service/com.ibm.team.dashboard.common.internal.service.IDashboardRestService/viewletDefinitions"
				+ "?definitionIds=dashboard.example.chart&webUIRoot=http%3A%2F%2F127.0.0.1%3A" + RunningDashboard.PORT,
				catalog("", "en").get("dashboard.example.entry.chart").get("widgetUri"));
		assertEquals(RunningDashboard.URL + "/viewlet/dashboard.example.chart",
				catalog("?clientVersion=7", "en").get("dashboard.example.entry.chart").get("widgetUri"));
	}

	@Test
	public void catalogLeavesOutNonJtsEntriesOnTheTeamServer() throws Exception {
		// The catalog runs in this same JVM, so setting the system property here changes the
		// server's answer; clearing it in finally lets later catalog calls see both entries again.
		System.setProperty("dashboard.team.server", "true");
		try {
			// Only the chart entry, the one meant for the team server, remains.
			assertEquals(Arrays.asList("dashboard.example.entry.chart"), Arrays.asList(catalog("", "en").keySet().toArray()));
		} finally {
			System.clearProperty("dashboard.team.server");
		}
		assertEquals(2, catalog("", "en").size());
	}

	@Test
	public void catalogEntryAnswersEachLanguageInItsOwn() throws Exception {
		// Loaded through the bundle so that the reflective calls reach the framework's copy of the
		// class.
		Class<?> catalogType = bundle("com.ibm.team.dashboard.web").loadClass(ViewletCatalog.class.getName());
		Object catalog = catalogType.getConstructor(String.class).newInstance(RunningDashboard.URL);
		Object chart = null;
		for (Object entry : (Collection<?>) catalogType.getMethod("getEntries").invoke(catalog)) {
			if ("dashboard.example.entry.chart".equals(entry.getClass().getMethod("getId").invoke(entry))) {
				chart = entry;
			}
		}
		String[][] expected = { { "en", "[Charts, Example]", "Open work items as a bar chart", "My items" },
				{ "de", "[Diagramme, Beispiel]", "Offene Arbeitselemente als Balkendiagramm", "Meine Elemente" } };
		for (String[] language : expected) {
			Locale locale = new Locale(language[0]);
			assertEquals(language[1], chart.getClass().getMethod("getCategories", Locale.class).invoke(chart, locale).toString());
			assertEquals(language[2], chart.getClass().getMethod("getDescription", Locale.class).invoke(chart, locale));
			// The preference at index 1 holds the query name, whose value is translated like the
			// other fields.
			Object query = ((List<?>) chart.getClass().getMethod("getPreferences", Locale.class).invoke(chart, locale)).get(1);
			assertEquals(language[3], query.getClass().getMethod("getValue").invoke(query));
		}
	}

	@Test
	public void processEntriesAreNumbered() throws Exception {
		Class<?> catalogType = bundle("com.ibm.team.dashboard.web").loadClass(ViewletCatalog.class.getName());
		Class<?> elementType = bundle("dashboard.platform.stubs").loadClass("net.galbenia.ensemble.catalog.internal.registry.IStructuredElement");
		Object element = Proxy.newProxyInstance(elementType.getClassLoader(), new Class<?>[] { elementType },
				(proxy, method, args) -> method.getName().equals("getAttribute") ? "dashboard.example.chart" : null);
		Object catalog = catalogType.getConstructor(String.class).newInstance(RunningDashboard.URL);
		Method create = catalogType.getMethod("createProcessEntry", elementType);
		Object first = create.invoke(catalog, element);
		Object second = create.invoke(catalog, element);
		Method getId = first.getClass().getMethod("getId");
		// Successive calls on the same catalog get successive numbers, starting here at 0.
		assertEquals("viewlet-process-entry:0", getId.invoke(first));
		assertEquals("viewlet-process-entry:1", getId.invoke(second));
		assertEquals(Boolean.TRUE, first.getClass().getMethod("isGadgetable").invoke(first));
	}

	@Test
	public void webUIInitializerFindsTheOperationsUnlicensed() throws Exception {
		// The answer is exact JSON text, so any change in spacing or key order fails the check.
		assertEquals("{\"value\":false}", text(get("/example/initializer")));
	}
}
