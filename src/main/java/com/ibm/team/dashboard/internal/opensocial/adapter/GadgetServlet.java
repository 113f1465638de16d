/*
 * Builds and serves an OpenSocial gadget XML descriptor for a dashboard viewlet. doGet resolves a
 * viewlet definition id, either through a catalog entry (viewletEntryId) or directly
 * (viewletDefinitionId). It then loads the definition, unwraps its JSON with
 * GadgetDefinitionUtil.unmarshalResponse and rejects it unless it is gadgetable. Next it registers
 * a GadgetModule for the viewlet and fills a shared XML template with title, catalog metadata,
 * UserPref elements, the module URL and OAuth endpoints, writing the result as UTF-8. The one
 * state shared across requests is the module map, which registerModule updates under a lock.
 */
package com.ibm.team.dashboard.internal.opensocial.adapter;

import com.ibm.team.dashboard.internal.web.ViewletCatalog;
import com.ibm.team.dashboard.internal.web.ViewletDefinition;
import com.ibm.team.dashboard.internal.web.ViewletRegistry;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.model.GadgetModule;
import net.galbenia.ajax.model.WebBundleDependency;
import net.galbenia.ajax.service.internal.util.RootServices;
import net.galbenia.ensemble.catalog.IWidgetCatalogEntry;
import net.galbenia.ensemble.catalog.Preference;

public class GadgetServlet extends HttpServlet {

	private static final long serialVersionUID = -4077403413876018685L;
	/**
	 * Shared by every request the servlet handles and keyed by module alias; registerModule reads
	 * and writes it only while synchronized on it, and nothing removes entries.
	 */
	private HashMap<String, GadgetModule> mapping = new HashMap<String, GadgetModule>(); 
	
	/**
	 * Loaded once when the class initialises from a resource beside this class; doGet asks it for
	 * a new instance per request instead of filling it directly.
	 */
	static final MasterTemplate GADGET_SERVLET_TEMPLATE = new MasterTemplate(GadgetServlet.class.getResourceAsStream("GadgetTemplate.xml"));  //$NON-NLS-1$
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// The configured frontside URL takes precedence; only when it is absent is the base built
		// from the request's scheme, server name, port and context path.
		String host = BootstrapProperties.getFrontsideUrl();
		if (host == null) {
			// Fallback to using whatever we have in the request if the fsUrl isMissing
			URL hostUrl = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath());
			host = hostUrl.toString();
			if (host == null) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		}
		
		// Each parameter maps to a String array; everywhere below only its first value is used.
		Map requestMap = request.getParameterMap();
		String[] viewletIds = (String[])requestMap.get("viewletEntryId"); //$NON-NLS-1$
		String[] viewletDefIds = (String[])requestMap.get("viewletDefinitionId"); //$NON-NLS-1$
		
		String viewletId = null;
		ViewletCatalog.ViewletCatalogEntry entry = null;
		
		// viewletEntryId wins over viewletDefinitionId when both are sent. With neither the answer
		// is 500; an unknown entry gives 404 and an entry not marked gadgetable gives 501.
		if (viewletIds == null || viewletIds.length == 0) {
			if (viewletDefIds == null || viewletDefIds.length == 0) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			} else {
				viewletId = viewletDefIds[0];
			}
		} else {
			entry = findCatalogEntry(host, viewletIds[0]);
			if (entry == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			} else if (!entry.isGadgetable()) {
				response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
				return;
			} else {
				viewletId = entry.getDefinitionId();
			}
		}
		
		// The definition is looked up in the server's default locale, not the request's.
		ViewletDefinition definition = ViewletRegistry.getViewletDefinition(viewletId, Locale.getDefault());
		if (definition == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The stored content is JSON wrapped in a fixed SOAP envelope; null here means the content
		// did not parse once the envelope was cut off.
		JSONObject viewletDef = GadgetDefinitionUtil.unmarshalResponse(definition.content);
		if (viewletDef == null) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		// Check if viewlet is gadgetable
		final Boolean gadgetable = (Boolean)viewletDef.get(GadgetDefinitionUtil.PROP_GADGETABLE);
		// A missing gadgetable flag counts as false, and this check applies even after a catalog
		// entry already passed its own gadgetable test.
		if (gadgetable == null || !gadgetable) {
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}
		
		// Must run before the template is filled because its returned alias forms the module URL
		// path. On first registration it also adds isSupportedPrefType and mappedPrefType to each
		// preference definition in viewletDef.
		String gadgetPath = registerModule(viewletDef);
		
		ParameterizedTemplate template = GADGET_SERVLET_TEMPLATE.newInstance();
		
		// A catalog entry's localized title is preferred; without an entry the definition's name
		// is used.
		String title = entry == null ? (String)viewletDef.get(GadgetDefinitionUtil.PROP_NAME) : entry.getTitle(Locale.getDefault());
		template.getParameter("viewlet_title").append(title); //$NON-NLS-1$
		
		// With an entry each parameter receives a whole attribute or element, name included, so
		// the no-entry branch can leave them empty and the descriptor simply lacks them.
		if (entry != null) {
			
			template.getParameter("viewlet_description").append("description=\"" + entry.getDescription(Locale.getDefault()) + "\"");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			template.getParameter("screenshot").append("screenshot=\"" + entry.getPreview(Locale.getDefault()) + "\"");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			template.getParameter("thumbnail").append("thumbnail=\"" + entry.getThumbnail(Locale.getDefault()) + "\"");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			
			template.getParameter("icon").append("<Link rel=\"icon\" href=\"" + entry.getIcon(Locale.getDefault()) + "\"/>");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		
		} else {
			// Nothing to do for viewletDef
			template.getParameter("viewlet_description").append(""); //$NON-NLS-1$
			template.getParameter("screenshot").append(""); //$NON-NLS-1$
			template.getParameter("thumbnail").append(""); //$NON-NLS-1$
			template.getParameter("icon").append(""); //$NON-NLS-1$
		}
		
		template.getParameter("moduleUserPrefs").append(getModuleUserPrefs(requestMap, viewletDef, entry)); //$NON-NLS-1$
		
		List<String> parameterList = new ArrayList<String>();
		String moduleUrl = new StringBuilder(host).append(gadgetPath).toString();
		boolean isDebug = false;
		// Boolean.parseBoolean accepts only "true" in any case; any other value, or no parameter,
		// leaves debug off.
		String[] debug = (String[])requestMap.get("debug"); //$NON-NLS-1$
		if (debug != null){
			isDebug = Boolean.parseBoolean(debug[0]);
			if (isDebug){
				parameterList.add("debug=true"); //$NON-NLS-1$
			}
		}
		// allow to know that the Viewlet is being called from the gadget adapter
		parameterList.add("context=gadgetAdapter"); //$NON-NLS-1$
		
		// For example, with debug on, the alias "/_gadget-modules/v1" becomes host +
		// "/_gadget-modules/v1?debug=true&context=gadgetAdapter".
		moduleUrl = appendParameters(moduleUrl, parameterList);
		template.getParameter("gadgetModule").append(moduleUrl); //$NON-NLS-1$
		
		template.getParameter("oauth").append(getOauthUrls(request)); //$NON-NLS-1$
		
		response.setHeader("Content-Type", "application/xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The writer encodes UTF-8 to match the charset declared in the header; it is flushed but
		// not closed.
		Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8"); //$NON-NLS-1$
		
		out.write(template.getResult());
		out.flush();
	}
	
	
	/**
	 * Expects moduleUrl to carry no query yet: the first parameter is prefixed with "?" and each
	 * later one with "&". An empty list returns moduleUrl unchanged.
	 */
	private String appendParameters(String moduleUrl, List<String> parameterList) {
		StringBuffer result = new StringBuffer(moduleUrl);
		
		int paramCount = 0;
		for(Iterator<String> paramIterator = parameterList.iterator(); paramIterator.hasNext(); ) {
			result.append(paramCount > 0 ? "&" : "?"); //$NON-NLS-1$ //$NON-NLS-2$
			result.append(paramIterator.next());
			paramCount++;
		}
		
		return result.toString();
	}


	/**
	 * Creates a fresh catalog for the host on each call and scans it in order. Only
	 * ViewletCatalogEntry instances can match, and the first whose id equals viewletEntryId is
	 * returned; no match gives null.
	 */
	private ViewletCatalog.ViewletCatalogEntry findCatalogEntry(String host, String viewletEntryId) {
		if (viewletEntryId == null) {
			return null;
		}
		
		ViewletCatalog catalog = new ViewletCatalog(host);
		Collection<IWidgetCatalogEntry> viewletEntries = catalog.getEntries();
		Iterator<IWidgetCatalogEntry> it = viewletEntries.iterator();
		while(it.hasNext()) {
			IWidgetCatalogEntry entry = it.next();
			if (entry instanceof ViewletCatalog.ViewletCatalogEntry) {
				if (viewletEntryId.equals(entry.getId())) {
					return (ViewletCatalog.ViewletCatalogEntry)entry;
				}
			}
		}
		
		return null;
	}


	/**
	 * Registers a gadget module for the given viewlet definition, once per alias.
	 * 
	 * @param viewletDef
	 * @return String that represents the module url of the viewlet that matches the given definition.
	 */
	private String registerModule(JSONObject viewletDef) {
		// The alias is "/_gadget-modules/" plus the definition id. Checking and inserting inside
		// one synchronized block means concurrent first requests for the same id register a module
		// only once. Later calls return the alias without rebuilding the module, even if the
		// definition has changed.
		String alias = null;
		synchronized (mapping) {
			String viewletId = (String) viewletDef.get(GadgetDefinitionUtil.PROP_ID);
			alias = "/_gadget-modules/" + viewletId; //$NON-NLS-1$

			String icon = (String) viewletDef.get(GadgetDefinitionUtil.PROP_ICON);
			String widget = (String) viewletDef.get(GadgetDefinitionUtil.PROP_WIDGET);
			if (!mapping.containsKey(alias)) {
				// Preference definitions are annotated before toString so the serialized
				// definition passed to the module carries the added fields.
				GadgetDefinitionUtil.processPreferenceDefinitions(viewletDef);
				String def = viewletDef.toString();
				GadgetModule module = new GadgetModule(viewletId, alias, widget, icon, def);
				// Deploy web bundle
				module.addDependency(new WebBundleDependency("com.ibm.team.dashboard.web.adapter.internal.OpenSocialViewletAdapter")); //$NON-NLS-1$
				
				// Register the module with the gadget serving plumbing
				module.register();
				
				mapping.put(alias, module);
			}
		}
		return alias;

	}

	/**
	 * Returns the value of the first entry preference, in the server's default locale, whose name
	 * equals prefId, or null when there is none.
	 */
	private String getDefaultPrefValueEntry(String prefId, IWidgetCatalogEntry entry) {
		if (prefId == null) {
			return null;
		}
		
		Collection<Preference> entryPrefs = entry.getPreferences(Locale.getDefault());
		if (entryPrefs != null && entryPrefs.size() > 0) {
			Iterator<Preference> entryPrefIt = entryPrefs.iterator();
			while(entryPrefIt.hasNext()) {
				Preference pref = entryPrefIt.next();
				if (prefId.equals(pref.getName())) {
					// Match found
					return pref.getValue();
				}
			}
		}
		
		return null;
	}

	/**
	 * An absent parameter and an empty value array both count as missing and yield null.
	 */
	private String checkRequestMapForDefault(Map requestMap, String key) {
		String[] inputValues = (String[])requestMap.get(key);
		if (inputValues != null && inputValues.length > 0) {
			return inputValues[0];
		}
		
		return null;
	}
	
	/**
	 * Builds one UserPref per preference definition, then the hidden ones the adapter always adds.
	 * A preference's default comes from the request parameter named by its id, then the catalog
	 * entry's preference, then the definition's defaultValue, and finally "". It is then encoded
	 * with UriUtil.encode. Each definition must carry a Boolean required value, since it is
	 * unboxed directly.
	 */
	private String getModuleUserPrefs(Map requestMap, JSONObject viewletDef, IWidgetCatalogEntry entry) {
		
		StringBuilder userPrefs = new StringBuilder();
		
		final JSONArray preferenceDefs = (JSONArray) viewletDef.get(GadgetDefinitionUtil.PROP_PREFERENCE_DEFINITIONS);
		if (preferenceDefs != null) {
			for (int i = 0; i < preferenceDefs.size(); i++) {
				JSONObject pref = (JSONObject) preferenceDefs.get(i);
				
				String id = (String)pref.get(GadgetDefinitionUtil.PROP_ID);
				String name = (String)pref.get(GadgetDefinitionUtil.PROP_NAME);
				JSONArray options = (JSONArray) pref.get(GadgetDefinitionUtil.PROP_OPTIONS);
				boolean isRequired = ((Boolean)pref.get(GadgetDefinitionUtil.PROP_REQUIRED)).booleanValue();
				
				String defaultVal = checkRequestMapForDefault(requestMap, id);
				if (defaultVal == null) {
					if (entry != null) {
						defaultVal = getDefaultPrefValueEntry(id, entry);
					}
					
					if (defaultVal == null) {
						String val = (String) pref.get(GadgetDefinitionUtil.PROP_DEFAULT_VALUE);
						if (val == null){
							val = "";
						}
						defaultVal = val;
					}
					
				}
				
				defaultVal = UriUtil.encode(defaultVal);
				
				userPrefs.append(createUserPref(
					id, 
					GadgetDefinitionUtil.mapViewletPrefType(pref, false), 
					defaultVal, 
					name, 
					Boolean.valueOf(isRequired).toString(),
					options
				));
			}                                 
		}

		//Read viewlet title 
		String defaultVal = entry == null ? (String)viewletDef.get(GadgetDefinitionUtil.PROP_NAME) : entry.getTitle(Locale.getDefault());
		// The order here is reversed from ordinary preferences: the entry title or definition name
		// wins, and the _viewletTitle request parameter is consulted only when that is null.
		if (defaultVal  == null) {
			defaultVal = checkRequestMapForDefault(requestMap, "_viewletTitle"); //$NON-NLS-1$
		}
		
		userPrefs.append(createUserPref("_viewletTitle", GadgetDefinitionUtil.UserPref.HIDDEN, defaultVal == null ? "" : UriUtil.encode(defaultVal), null, null, null));  //$NON-NLS-1$ //$NON-NLS-2$
		
		//Get the viewlet content memento
		defaultVal = checkRequestMapForDefault(requestMap, "_viewletContentMemento"); //$NON-NLS-1$
		userPrefs.append(createUserPref("_viewletContentMemento", GadgetDefinitionUtil.UserPref.HIDDEN, defaultVal == null ? "" : UriUtil.encode(defaultVal), null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Unboxed directly, so the definition must carry a scopeSensitive Boolean.
		final boolean scopeSensitive = (Boolean)viewletDef.get(GadgetDefinitionUtil.PROP_SCOPE_SENSITIVE);
		if (scopeSensitive) {
			defaultVal = checkRequestMapForDefault(requestMap, "_scope"); //$NON-NLS-1$
			userPrefs.append(createUserPref("_scope", GadgetDefinitionUtil.UserPref.HIDDEN, defaultVal == null ? "" : UriUtil.encode(defaultVal), null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
			defaultVal = checkRequestMapForDefault(requestMap, "_scopeItem"); //$NON-NLS-1$
			userPrefs.append(createUserPref("_scopeItem", GadgetDefinitionUtil.UserPref.HIDDEN, defaultVal == null ? "" : UriUtil.encode(defaultVal), null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
			
			final String subteams = (String)viewletDef.get(GadgetDefinitionUtil.PROP_SCOPE_SUBTEAMS);
			// Only the values "yes" and "yes-and-check" add the subteams preference. It is a BOOL
			// that defaults to "true" when the request gives no value, and its label comes from
			// the message bundle.
			if ("yes".equals(subteams) || "yes-and-check".equals(subteams)) { //$NON-NLS-1$ //$NON-NLS-2$
	    		defaultVal = checkRequestMapForDefault(requestMap, "_scopeSubteams"); //$NON-NLS-1$
				userPrefs.append(createUserPref("_scopeSubteams", GadgetDefinitionUtil.UserPref.BOOL, defaultVal == null ? "true" : UriUtil.encode(defaultVal), Messages.getServerString("OpenSocialWidgetAdapter.Settings.IncludeSubteam"), null, null));   //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	    	}
		}

		return userPrefs.toString();
	}

	/**
	 * Writes one UserPref element. The display_name and required attributes appear only when
	 * non-null, and the default value is written as given.
	 */
	private String createUserPref(String name, GadgetDefinitionUtil.UserPref dataType, String defaultValue, String displayName, String isRequired, JSONArray options) {
		StringBuilder userPref = new StringBuilder();
		
		userPref.append("<UserPref"); //$NON-NLS-1$
		if (displayName != null) {
			userPref.append("\n\tdisplay_name=\"").append(displayName).append("\"");
		}
		
		// replaceAll takes a regex, but "-" is literal there, so "my-pref" becomes "my_pref".
		if (name.indexOf("-") != -1) { // $NON-NLS-1$
			name = name.replaceAll("-", "_");
		}

		userPref.append("\n\tname=\"").append(name).append("\"");
		userPref.append("\n\tdatatype=\"").append(dataType.type()).append("\"");
		userPref.append("\n\tdefault_value=\"").append(defaultValue).append("\"");
		if (isRequired != null) {
			userPref.append("\n\trequired=\"").append(isRequired).append("\"");
		}
		
		// Only the enum type gets a body, with one EnumValue per option and null options giving an
		// empty body; every other type is self-closed.
		if (GadgetDefinitionUtil.UserPref.ENUM.type().equals(dataType.type())) {
			userPref.append(">\n");
			if (options != null) {
				
				for (int i = 0; i < options.size(); i++) {
					JSONObject obj = (JSONObject) options.get(i);
					 String value = (String)obj.get(GadgetDefinitionUtil.PROP_VALUE);
					 String label = (String)obj.get(GadgetDefinitionUtil.PROP_LABEL);
					 userPref.append("\n\t\t<EnumValue value=\"").append(value).append("\" display_value=\"").append(label).append("\"/>");
				}
			}
			userPref.append("\n</UserPref>\n");
		} else {
			userPref.append("/>\n");
		}
		
		return userPref.toString();
	}

	/**
	 * Reads the access token, request token and user authorization URLs from the root services for
	 * this request and puts them, in that order, into the %1$s, %2$s and %3$s slots.
	 */
	private String getOauthUrls(HttpServletRequest request) {
		RootServicesUtil services = RootServices.remote(request);
		return String.format(
				"<OAuth><Service>\n" + //$NON-NLS-1$
				"<Access url=\"%1$s\" method=\"GET\"/>\n" + //$NON-NLS-1$
				"<Request url=\"%2$s\" method=\"GET\"/>\n" + //$NON-NLS-1$
				"<Authorization url=\"%3$s\"/>\n" + //$NON-NLS-1$
				"</Service></OAuth>", //$NON-NLS-1$
				services.getOauthAccessTokenUrl(), services.getOauthRequestTokenUrl(), services.getOauthUserAuthorizationUrl());
	}
	
}
