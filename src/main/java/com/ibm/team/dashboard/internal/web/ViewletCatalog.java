/*
 * Builds a dashboard widget catalog from the "com.ibm.team.dashboard.common.viewlets" extension
 * point, and loads it lazily on the first call to getEntries or getCategoriesById. Loading sorts
 * registry elements into category and definition maps keyed by "id". It then turns each buffered
 * viewlet-entry into a ViewletCatalogEntry, which looks up its definition and falls back to it for
 * titles and images. Entries read rootUrl from the outer catalog each time they build a URL, but
 * copy clientVersion when they are constructed. setDashboardClientVersion therefore has to run
 * before the first load to affect them. ProcessCatalogEntry gives entries made outside the
 * registry a counter-based id.
 */
package com.ibm.team.dashboard.internal.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import net.galbenia.ensemble.catalog.IWidgetCatalog2;
import net.galbenia.ensemble.catalog.IWidgetCatalogEntry;
import net.galbenia.ensemble.catalog.IWidgetCatalogEntryForCm;
import net.galbenia.ensemble.catalog.Preference;
import net.galbenia.ensemble.catalog.internal.RegistryConstants;
import net.galbenia.ensemble.catalog.internal.WidgetCatalogConfiguration;
import net.galbenia.ensemble.catalog.internal.registry.IStructuredElement;
import net.galbenia.ensemble.catalog.internal.registry.RegistryElementWrapper;
import net.galbenia.ensemble.catalog.internal.registry.UntranslatedExtensionRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IExtensionRegistry;

public class ViewletCatalog implements IWidgetCatalog2, RegistryConstants {

	static final String VIEWLET_WIDGET_TYPE = "com.ibm.team.dashboard.viewlet"; //$NON-NLS-1$
	/**
	 * Category elements by their "id" attribute, filled during loading or through addCategory and
	 * walked by getCategoriesById.
	 */
	private final HashMap<String, IStructuredElement> catagories = new HashMap<String, IStructuredElement>();
	/**
	 * Viewlet and gadget definitions by "id", looked up by an entry's "viewlet-id" attribute.
	 */
	private final HashMap<String, IStructuredElement> viewletDefinitions = new HashMap<String, IStructuredElement>();
	/**
	 * Null until loadRegistry runs; a non-null value is the loaded flag that registryLoaded tests.
	 */
	private Collection<IWidgetCatalogEntry> viewletEntries = null;
	/**
	 * Base URL put in front of widget and image URLs; it is read at call time, so changing it
	 * later also changes the URLs of entries already built.
	 */
	private String rootUrl;
	private String clientVersion;

	public ViewletCatalog() {
	}

	public ViewletCatalog(String rootUrl) {
		this.rootUrl = rootUrl;
	}

	public void setUrlRoot(String rootUrl) {
		this.rootUrl = rootUrl;
	}

	private boolean registryLoaded() {
		return viewletEntries != null;
	}

	private static final Log LOG = LogFactory.getLog(ViewletCatalog.class);

	/**
	 * One pass over the registry collects categories and definitions, but viewlet entries are
	 * buffered and built afterwards. Each entry resolves its definition in its constructor, so
	 * every definition must already be in the map, whatever the element order.
	 */
	private void loadRegistry() {
		if (registryLoaded()) {
			return;
		}

		IExtensionRegistry registry = UntranslatedExtensionRegistry.getInstance();

		ArrayList<IStructuredElement> structuredEntries = new ArrayList<IStructuredElement>();

		for (IStructuredElement element : RegistryElementWrapper.wrap(registry.getConfigurationElementsFor("com.ibm.team.dashboard.common.viewlets"))) { //$NON-NLS-1$
			// maps to the top level elements of the registry
			if ("category".equals(element.getName())) { //$NON-NLS-1$
				addCategory(element);
			} else if ("viewlet".equals(element.getName()) || "gadget".equals(element.getName())) { //$NON-NLS-1$
				viewletDefinitions.put(element.getAttribute("id"), element);
			} else if ("viewlet-entry".equals(element.getName())) { //$NON-NLS-1$
				structuredEntries.add(element);
			}
		}

		// Assigned before any entry is built, so the registryLoaded check inside
		// findViewletDefinition sees the registry as loaded and does not start a nested load.
		viewletEntries = new ArrayList<IWidgetCatalogEntry>();
		for (IStructuredElement viewletEntry : structuredEntries) {
			// Boolean.valueOf yields false for a missing attribute, so only entries that set
			// non-jts to "true" are dropped, and only when running on a Jazz Team Server.
			if (WidgetCatalogConfiguration.isThisJazzTeamServer() && Boolean.valueOf(viewletEntry.getAttribute("non-jts")).booleanValue()) {
				continue;
			}

			viewletEntries.add(new ViewletCatalogEntry(viewletEntry, clientVersion));
		}
	}

	public void addCategory(IStructuredElement element) {
		catagories.put(element.getAttribute("id"), element);
	}

	/**
	 * Logs a warning and returns null when no definition has the entry's viewlet-id; the entry
	 * then gets null for cascaded values and reports itself as not gadgetable.
	 */
	private IStructuredElement findViewletDefinition(IStructuredElement viewletEntry) {
		if (!registryLoaded()) {
			loadRegistry();
		}

		String key = viewletEntry.getAttribute("viewlet-id");
		IStructuredElement definition = viewletDefinitions.get(key);
		if (definition != null) {
			return definition;
		}

		LOG.warn("Could not find a viewlet definition a the <viewlet-entry>: " + key);
		return null;
	}

	public Collection<IWidgetCatalogEntry> getEntries() {
		if (!registryLoaded()) {
			loadRegistry();
		}

		return viewletEntries;
	}

	/**
	 * Follows parentCategory links upward from the given category and collects each localized
	 * name, leaf first. For category "a" whose parent "b" has no parent, the result is [name of a,
	 * name of b]. The walk stops at an empty or missing parent or an unknown id, so an unknown
	 * starting id gives an empty list.
	 */
	public Collection<String> getCategoriesById(String id, Locale locale) {
		if ((id == null) || (id.length() == 0)) {
			return Collections.emptyList();
		}
		if (!registryLoaded()) {
			loadRegistry();
		}

		ArrayList<String> list = new ArrayList<String>();
		String catId = id;
		while ((catId != null) && (catId.length() != 0)) {
			IStructuredElement element = catagories.get(catId);
			if (element == null)
				break;
			list.add(element.getAttribute(locale, "name"));
			catId = element.getAttribute("parentCategory");
		}
		return list;
	}

	/**
	 * Catalog view of one viewlet-entry element: its own attributes win, and the referenced
	 * definition supplies titles and images that the entry leaves out. Localized categories,
	 * description and preferences are cached per locale on first request.
	 */
	public class ViewletCatalogEntry implements IWidgetCatalogEntryForCm {
		private final IStructuredElement definition;
		private final IStructuredElement element;
		private final HashMap<Locale, Collection<Preference>> preferences = new HashMap<Locale, Collection<Preference>>();
		private final HashMap<Locale, Collection<String>> categories = new HashMap<Locale, Collection<String>>();
		private final HashMap<Locale, String> description = new HashMap<Locale, String>();
		private String clientVersion = null;

		/**
		 * Leaves clientVersion null, so getWidgetUri returns the legacy service URL.
		 */
		public ViewletCatalogEntry(IStructuredElement element) {
			this.element = element;
			this.definition = ViewletCatalog.this.findViewletDefinition(element);
		}

		public ViewletCatalogEntry(IStructuredElement element, String clientVersion) {
			this.element = element;
			this.definition = ViewletCatalog.this.findViewletDefinition(element);
			this.clientVersion = clientVersion;
		}

		public String getType() {
			return ViewletCatalog.VIEWLET_WIDGET_TYPE;
		}

		public String getIcon(Locale locale) {
			return getImageUrlCascade(locale, "icon");
		}

		public String getThumbnail(Locale locale) {
			return getImageUrlCascade(locale, "thumbnail");
		}

		public String getPreview(Locale locale) {
			return getImageUrlCascade(locale, "preview");
		}

		@Override
		public String getTitle(Locale locale) {
			return getAttributeCascade(locale, "title");
		}

		public boolean isGadgetable() {
			if (definition == null) {
				return false;
			}
			return Boolean.parseBoolean(definition.getAttribute("gadgetable"));
		}

		/**
		 * With a client version set, the URL is rootUrl + "/viewlet/" + id, so "/web" and "x" give
		 * "/web/viewlet/x". Otherwise the legacy REST service URL is built, with rootUrl used as
		 * both the service root and the escaped webUIRoot parameter.
		 */
		public String getWidgetUri() {
			String definitionID = element.getAttribute("viewlet-id");
			if (clientVersion != null) {
				return getViewletDefinitionURL(definitionID, ViewletCatalog.this.rootUrl);
			}

			return getLegacyViewletDefinitionURL(definitionID, ViewletCatalog.this.rootUrl, ViewletCatalog.this.rootUrl);
		}

		public String getDefinitionId() {
			return element.getAttribute("viewlet-id");
		}

		public Collection<String> getCategories(Locale locale) {
			if (categories.containsKey(locale)) {
				return categories.get(locale);
			}
			categories.put(locale, ViewletCatalog.this.getCategoriesById(element.getAttribute("category"), locale));
			return categories.get(locale);
		}

		private String getAttribute(Locale locale, String attribute) {
			return element.getAttribute(locale, attribute);
		}

		/**
		 * The entry's localized attribute comes first; the definition is consulted only when the
		 * entry has none, and null is returned when neither has it.
		 */
		private String getAttributeCascade(Locale locale, String attribute) {
			String value = element.getAttribute(locale, attribute);
			if (value != null) {
				return value;
			}

			if (definition != null) {
				return definition.getAttribute(locale, attribute);
			}

			return null;
		}

		private String getImageUrlCascade(Locale locale, String attribute) {
			String value = element.getImageUrl(ViewletCatalog.this.rootUrl, locale, attribute);
			if (value != null) {
				return value;
			}

			if (definition != null) {
				return definition.getImageUrl(ViewletCatalog.this.rootUrl, locale, attribute);
			}

			return null;
		}

		public String getAuthor(Locale locale) {
			return getAttribute(locale, "author");
		}

		public String getSupportsCM() {
			return element.getAttribute("supportsCM");
		}

		@Override
		public String getId() {
			return element.getAttribute("id");
		}

		/**
		 * Uses only the first description child; a missing description is cached as an empty
		 * string rather than null.
		 */
		public String getDescription(Locale locale) {
			if (!description.containsKey(locale)) {
				IStructuredElement[] children = element.getChildren("description");
				if (children.length > 0) {
					description.put(locale, children[0].getValue(locale));
				} else {
					description.put(locale, "");
				}
			}
			return description.get(locale);
		}

		@Override
		public Collection<Preference> getPreferences(Locale locale) {
			if (preferences.containsKey(locale)) {
				return preferences.get(locale);
			}

			IStructuredElement[] children = element.getChildren("preference");
			if (children.length > 0) {
				preferences.put(locale, new ArrayList<Preference>());
				for (IStructuredElement preference : children) {
					preferences.get(locale).add(new Preference(preference.getAttribute(locale, "id"), preference.getAttribute(locale, "value")));
				}
				return preferences.get(locale);
			}
			preferences.put(locale, Collections.<Preference>emptyList());
			return preferences.get(locale);
		}

		private String getViewletDefinitionURL(String definitionId, String serverUrl) {
			return serverUrl + "/viewlet/" + definitionId; //$NON-NLS-1$
		}

		private String getLegacyViewletDefinitionURL(String definitionId, String webUIRoot, String serviceRoot) {
			return serviceRoot + "/service/" + "com.ibm.team.dashboard.common.internal.service.IDashboardRestService/viewletDefinitions?definitionIds=" + definitionId
					+ "&webUIRoot=" + escapeURLSegment(webUIRoot); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * URLEncoder form-encodes and turns spaces into "+", so "+" is swapped for "%20"; "a b/c"
		 * becomes "a%20b%2Fc". If UTF-8 is reported as unsupported, the error is logged and the
		 * segment is returned unescaped.
		 */
		private String escapeURLSegment(String segment) {
			try {
				return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				String msg = "Error escaping URL segment \"" + segment + "\" for dashboard URL";
				ViewletCatalog.LOG.error(msg, e);
			}
			return segment;
		}

	}

	/**
	 * Creates an entry for an element that did not come from the registry; it is not added to the
	 * list returned by getEntries.
	 */
	public ViewletCatalogEntry createProcessEntry(IStructuredElement element) {
		return new ProcessCatalogEntry(element);
	}

	/**
	 * Counter behind ProcessCatalogEntry ids, which numbers entries from this catalog in creation
	 * order starting at 0.
	 */
	private int processIdCount = 0;

	public class ProcessCatalogEntry extends ViewletCatalogEntry {
		private static final String ID_PREFIX = "viewlet-process-entry:";
		private int id;

		public ProcessCatalogEntry(IStructuredElement element) {
			super(element);
			// The first process entry gets the id "viewlet-process-entry:0" and the next one
			// "viewlet-process-entry:1".
			this.id = processIdCount++;
		}

		@Override
		public String getId() {
			return ID_PREFIX + id;
		}
	}

	/**
	 * Only entries built after this call, during the first load, receive the version.
	 */
	public void setDashboardClientVersion(String version) {
		this.clientVersion = version;
	}

}
