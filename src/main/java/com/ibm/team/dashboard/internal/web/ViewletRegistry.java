/*
 * Builds and caches the viewlet images and per-locale viewlet definitions that plug-ins declare as
 * "viewlet" elements on the com.ibm.team.dashboard.common.viewlets extension point. Images are
 * read once from each contributing bundle's icon entry and kept as bytes with their content type
 * and an MD5-based ETag. Definitions are read once per locale string: each element's attributes
 * and child elements become a JSON object with defaults filled in, which is wrapped in a fixed
 * SOAP-style JSON envelope and stored with an ETag of that text. Both caches live in static
 * fields, filled lazily by synchronized getters that lock on the class, and no code here clears
 * them.
 */
package com.ibm.team.dashboard.internal.web;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ensemble.catalog.internal.RegistryConstants;
import net.galbenia.ensemble.catalog.internal.registry.IStructuredElement;
import net.galbenia.ensemble.catalog.internal.registry.RegistryElementWrapper;
import net.galbenia.ensemble.catalog.internal.registry.UntranslatedExtensionRegistry;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Reads viewlet definitions and viewlet images from the viewlet extension
 * registry and caches them.
 */
@SuppressWarnings("nls")
public class ViewletRegistry implements RegistryConstants {

	// ViewletDefinition JSON object property names used by the client
	private static final String PROP_ALLOW_REMOTE = "allowRemote";
	private static final String PROP_APPLIES_TO = "appliesTo";
	private static final String PROP_CLOSABLE = "closable";
	private static final String PROP_COLLAPSABLE = "collapsable";
	private static final String PROP_DEFAULT_VALUE = "defaultValue";
	private static final String PROP_DESCRIPTION = "description";
	private static final String PROP_DYNAMIC_TITLE = "dynamicTitle";
	private static final String PROP_EDITABLE = "editable";
	private static final String PROP_FILTERABLE = "filterable";
	private static final String PROP_GADGETABLE = "gadgetable";
	private static final String PROP_ICON = "icon";
	private static final String PROP_ID = "id";
	private static final String PROP_LABEL = "label";
	private static final String PROP_NAME = "name";
	private static final String PROP_OPTIONS = "options";
	private static final String PROP_PREFERENCE_DEFINITIONS = "preferenceDefinitions";
	private static final String PROP_PREFERENCE_TYPE = "preferenceType";
	private static final String PROP_REFRESH_INTERVAL = "refreshInterval";
	private static final String PROP_REQUIRED = "required";
	private static final String PROP_SCOPE_SENSITIVE = "scopeSensitive";
	private static final String PROP_SCOPE_SUBTEAMS = "scopeSubteams";
	private static final String PROP_SERVICE_ROOT = "serviceRoot";
	private static final String PROP_TITLE_AS_HYPERLINK = "titleAsHyperlink";
	private static final String PROP_TRIM = "trim";
	private static final String PROP_VALUE = "value";
	private static final String PROP_VERSION = "version";
	private static final String PROP_WIDGET = "widget";
	private static final String PROP_ZOOMABLE = "zoomable";

	/**
	 * Defaults written when the "applies-to" or "trim" attribute is absent; "list" is the
	 * preference type that enables reading option children.
	 */
	private static final String APPLIES_TO_ALL = "ALL";
	private static final String PREFERENCE_TYPE_LIST = "list";
	private static final String TRIM_DEFAULT = "BLUE";

	// SOAP response envelope wrapped around each viewlet definition
	private static final String SOAP_PREFIX =
			"{\"soapenv:Body\":{\"_eQualifiedClassName\":\"http:\\/\\/schemas.xmlsoap.org\\/soap\\/envelope\\/:Body\",\"response\":{\"interface\":\"com.ibm.team.dashboard.common.internal.service.IDashboardRestService\",\"method\":\"getViewletDefinitions\",\"_eQualifiedClassName\":\"http:\\/\\/\\/com\\/ibm\\/team\\/core\\/services.ecore:Response\",\"returnValue\":{\"type\":\"COMPLEX\",\"_eQualifiedClassName\":\"http:\\/\\/\\/com\\/ibm\\/team\\/core\\/services.ecore:ComplexArrayDataArg\",\"values\":[";
	private static final String SOAP_SUFFIX =
			"]}}},\"_eQualifiedClassName\":\"http:\\/\\/schemas.xmlsoap.org\\/soap\\/envelope\\/:Envelope\"}";
	/**
	 * Lets wrapInSOAP size its builder exactly, so appending prefix, body and suffix never grows
	 * the buffer.
	 */
	private static final int SOAP_ENVELOPE_LEN = SOAP_PREFIX.length() + SOAP_SUFFIX.length();

	private static final Log LOG = LogFactory.getLog(ViewletRegistry.class);

	// Mapping of locale name to (mapping of viewlet ID to viewlet definition)
	private static final Map<String,Map<String,ViewletDefinition>> definitionsByIdByLocale =
			new HashMap<String,Map<String,ViewletDefinition>>();

	// Mapping of viewlet ID to viewlet image
	private static Map<String,ViewletImage> imagesById;

	/**
	 * Gets the image for the viewlet with the given ID.
	 *
	 * @param viewletId id of the viewlet whose image is to be returned
	 * @return the viewlet image or null if none matches the ID
	 */
	public static ViewletImage getViewletImage(String viewletId) {
		// The first call for any id reads every viewlet image, so later calls are plain map
		// lookups; an unknown id, or one whose image failed to load, gives null.
		return getViewletImages().get(viewletId);
	}

	/**
	 * Synchronized on the class so concurrent first callers cannot both run readViewletImages or
	 * see a half-filled map; once set, the map is kept for the life of the class.
	 */
	private static synchronized Map<String,ViewletImage> getViewletImages() {
		if (imagesById == null) {
			imagesById = readViewletImages();
		}
		return imagesById;
	}

	/**
	 * Uses the platform extension registry, not the untranslated one used for definitions.
	 * Elements without an id, icon or contributor get no entry, and a later element with the same
	 * id replaces an earlier one.
	 */
	private static Map<String,ViewletImage> readViewletImages() {
		Map<String,ViewletImage> imagesById = new HashMap<String,ViewletImage>();

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.ibm.team.dashboard.common.viewlets");
		for (int i = 0; i < elements.length; i++) {
			IConfigurationElement elem = elements[i];
			if (elem.getName().equals("viewlet")) {
				String viewletId = elem.getAttribute("id");
				if (viewletId != null) {
					String icon = elem.getAttribute("icon");
					if (icon != null) {
						IContributor contributor = elem.getContributor();
						if (contributor != null) {
							ViewletImage img = readViewletImage(contributor, icon);
							// readViewletImage returns null on any failure, so a null value may be
							// stored under a valid id.
							imagesById.put(viewletId, img);
						}
					}
				}
			}
		}
		return imagesById;
	}

	/**
	 * The contributor's name is used as a bundle symbolic name and the icon attribute as a path
	 * inside that bundle; a missing bundle or entry gives null.
	 */
	private static ViewletImage readViewletImage(IContributor contributor, String path) {
		String bundleName = contributor.getName();
		Bundle bundle = Platform.getBundle(bundleName);
		if (bundle != null) {
			URL url = bundle.getEntry(path);
			if (url != null) {
				try {
					URLConnection connection = url.openConnection();
					// The content type is taken from the connection before the body is read and is
					// stored as given, possibly null.
					String contentType = connection.getContentType();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InputStream in = connection.getInputStream();
					try {
						transfer(in, out);
					} finally {
						// Closing in finally releases the bundle entry stream even if copying
						// throws; the outer catch then logs the error and returns null.
						in.close();
					}
					byte[] content = out.toByteArray();
					// The ETag is computed from the full image bytes, so it changes only when the
					// image content changes.
					String etag = etag(content);
					return new ViewletImage(content, contentType, etag);
				} catch (Exception e) {
					LOG.error("Error reading viewlet image", e);
				}
			}
		}
		return null;
	}

	private static void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4 * 1024];
		int len;
		// Copies in 4096-byte chunks until read returns -1 at end of stream; the output stream is
		// not closed here.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * Gets the definition for the viewlet with the given ID in the given locale.
	 *
	 * @param viewletId id of the viewlet definition to be returned
	 * @param locale locale of the viewlet definition
	 * @return the viewlet definition or null if none matches the ID
	 */
	public static ViewletDefinition getViewletDefinition(String viewletId,
			Locale locale)
	{
		// Looks up the cached map for the locale, building it on the first request for that
		// locale.
		return getViewletDefinitions(locale).get(viewletId);
	}

	/**
	 * Gets the map of all viewlet definitions by their IDs in the given locale.
	 *
	 * @return map of viewlet definitions keyed by ID
	 */
	private static synchronized Map<String,ViewletDefinition> getViewletDefinitions(Locale locale) {
		// The cache key is the locale's string form, for example "en_US" for English in the United
		// States; locale must not be null.
		String localeStr = locale.toString();
		Map<String,ViewletDefinition> definitionsById = definitionsByIdByLocale.get(localeStr);
		if (definitionsById == null) {
			definitionsById = readViewletDefinitions(locale);
			// The map is stored even when empty, so a locale with no valid viewlets is not read
			// again.
			definitionsByIdByLocale.put(localeStr, definitionsById);
		}
		return definitionsById;
	}

	/**
	 * Hashes the UTF-8 bytes with MD5 and Base64-encodes the 16-byte digest into 24 characters,
	 * then adds quotes, giving a 26-character quoted ETag; any failure is logged and gives null.
	 */
	private static String etag(String content) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			byte[] hashBytes = digest.digest(content.getBytes("UTF-8")); //$NON-NLS-1$
			return new StringBuilder()
					.append('"')
					.append(new String(Base64.encodeBase64(hashBytes), "UTF-8")) //$NON-NLS-1$
					.append('"').toString();
		} catch (Exception e) {
			LOG.warn("Error creating viewlet definition etag", e);
			return null;
		}
	}

	/**
	 * Same quoted Base64 MD5 form as the string overload, but over raw image bytes.
	 */
	private static String etag(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			byte[] hashBytes = digest.digest(bytes);
			return new StringBuilder()
					.append('"')
					.append(new String(Base64.encodeBase64(hashBytes), "UTF-8")) //$NON-NLS-1$
					.append('"').toString();
		} catch (Exception e) {
			LOG.warn("Error creating viewlet image etag", e);
			return null;
		}
	}

	@SuppressWarnings("unused")
	private static String getJtsUrl() {
		String discoveryUrl = BootstrapProperties.getDiscoveryServiceUrl();
		if (discoveryUrl != null) {
			return discoveryUrl.substring(0, discoveryUrl.lastIndexOf('/'));
		}
		return null;
	}

	/**
	 * The front-side URL is copied into every definition as its service root.
	 */
	private static String getServiceRoot() {
		return BootstrapProperties.getFrontsideUrl();
	}

	/**
	 * Reads from the untranslated registry; localized attribute values are resolved through the
	 * locale passed to each IStructuredElement lookup. A duplicate id overwrites the earlier
	 * definition.
	 */
	private static Map<String,ViewletDefinition> readViewletDefinitions(Locale locale) {
		Map<String,ViewletDefinition> definitionsById = new HashMap<String,ViewletDefinition>();

		IExtensionRegistry registry = UntranslatedExtensionRegistry.getInstance();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.ibm.team.dashboard.common.viewlets");
		for (int i = 0; i < elements.length; i++) {
			IConfigurationElement elem = elements[i];
			if (elem.getName().equals("viewlet")) {
				try {
					// Any IllegalArgumentException thrown while building the definition drops this
					// whole viewlet and logs only its message. This covers a missing required
					// attribute and a malformed integer. Other exceptions are not
					// caught here and abort the read for the locale.
					JSONObject jsonObj = readViewletDefinition(new RegistryElementWrapper(elem), locale);
					// The id is always present here, because readRequired would have thrown before
					// the object was returned.
					String viewletId = (String) jsonObj.get(PROP_ID);
					String jsonStr = wrapInSOAP(jsonObj.toString(false)); //no format

					// The ETag covers the whole enveloped string, so it changes when the
					// definition, the envelope or the service root changes.
					definitionsById.put(viewletId, new ViewletDefinition(jsonStr, etag(jsonStr)));
				} catch (IllegalArgumentException e) {
					LOG.error(e.getMessage());
				}
			}
		}

		return definitionsById;
	}

	/**
	 * Throws IllegalArgumentException when id, title or widget is missing or refresh-interval is
	 * not an integer. Boolean attributes fall back to their defaults instead of throwing.
	 */
	private static JSONObject readViewletDefinition(IStructuredElement elem, Locale locale)
			throws IllegalArgumentException
	{
		JSONObject jsonObj = new JSONObject();

		jsonObj.put(PROP_ID, readRequired("id", elem, locale));
		jsonObj.put(PROP_NAME, readRequired("title", elem, locale));
		jsonObj.put(PROP_WIDGET, readRequired("widget", elem, locale));

		jsonObj.put(PROP_ALLOW_REMOTE,
				readBoolean("allow-remote", elem, false));
		// For example, "project-area" becomes "PROJECT_AREA"; the English locale keeps the case
		// change independent of the server default locale.
		String appliesTo = elem.getAttribute(locale, "applies-to");
		if (appliesTo != null) {
			jsonObj.put(PROP_APPLIES_TO,
					appliesTo.toUpperCase(Locale.ENGLISH).replace('-', '_'));
		} else {
			jsonObj.put(PROP_APPLIES_TO, APPLIES_TO_ALL);
		}
		jsonObj.put(PROP_CLOSABLE,
				readBoolean("closable", elem, true));
		jsonObj.put(PROP_COLLAPSABLE,
				readBoolean("collapsable", elem, true));
		jsonObj.put(PROP_DYNAMIC_TITLE,
				readBoolean("dynamic-title", elem, false));
		jsonObj.put(PROP_EDITABLE,
				readBoolean("editable", elem, false));
		jsonObj.put(PROP_FILTERABLE,
				readBoolean("filterable", elem, false));
		jsonObj.put(PROP_GADGETABLE,
				readBoolean("gadgetable", elem, false));

		// Parsed with Integer.parseInt, so "30" gives 30, while "30s" or a value beyond int range
		// throws and drops the whole viewlet.
		jsonObj.put(PROP_REFRESH_INTERVAL,
				readInt("refresh-interval", elem, 0));

		// Icon is given as "<contributor>/<path>"
		String icon = elem.getAttribute(locale, "icon");
		// For example, a contributor "a.b" and icon "img/v.gif" give "a.b/img/v.gif"; without an
		// icon attribute no icon property is written.
		if (icon != null) {
			jsonObj.put(PROP_ICON,
					new StringBuilder(String.valueOf(elem.getContributor()))
							.append('/').append(icon).toString());
		}

		// Copied as raw text, so the property holds whatever string, or null, the attribute has.
		jsonObj.put(PROP_SCOPE_SUBTEAMS, elem.getAttribute(locale, "include-subteams"));
		jsonObj.put(PROP_SCOPE_SENSITIVE,
				readBoolean("scope-sensitive", elem, false));
		jsonObj.put(PROP_TITLE_AS_HYPERLINK,
				readBoolean("title-as-hyperlink", elem, false));

		// For example, "gray" becomes "GRAY"; a missing trim gives "BLUE".
		String trim = elem.getAttribute(locale, "trim");
		jsonObj.put(PROP_TRIM,
				trim != null ? trim.toUpperCase(Locale.ENGLISH) : TRIM_DEFAULT);
		jsonObj.put(PROP_VERSION, elem.getAttribute(locale, "version"));

		jsonObj.put(PROP_ZOOMABLE,
				readBoolean("zoomable", elem, false));

		jsonObj.put(PROP_SERVICE_ROOT, getServiceRoot());

		// A malformed preference is dropped on its own while the viewlet is kept; the property is
		// written only when at least one preference survives.
		JSONArray prefs =
				readPreferenceDefinitions(elem.getChildren("preference-def"), locale);
		if (!prefs.isEmpty()) {
			jsonObj.put(PROP_PREFERENCE_DEFINITIONS, prefs);
		}

		return jsonObj;
	}

	private static JSONArray readPreferenceDefinitions(IStructuredElement[] elems, Locale locale) {
		JSONArray jsonArray = new JSONArray();

		for (IStructuredElement elem : elems) {
			try {
				// Catches per item, so one bad preference-def does not stop the others from being
				// read.
				jsonArray.add(readPreferenceDefinition(elem, locale));
			} catch (IllegalArgumentException e) {
				LOG.error(e.getMessage());
			}
		}

		return jsonArray;
	}

	/**
	 * Throws IllegalArgumentException when id or name is missing, which drops only this
	 * preference.
	 */
	private static JSONObject readPreferenceDefinition(IStructuredElement elem, Locale locale)
			throws IllegalArgumentException
	{
		JSONObject jsonObj = new JSONObject();

		jsonObj.put(PROP_ID, readRequired("id", elem, locale));
		jsonObj.put(PROP_NAME, readRequired("name", elem, locale));

		jsonObj.put(PROP_DEFAULT_VALUE, elem.getAttribute(locale, "default-value"));
		jsonObj.put(PROP_REQUIRED,
				readBoolean("required", elem, false));

		// The stored type is upper-cased, for example "list" becomes "LIST".
		String type = elem.getAttribute(locale, "type");
		if (type != null) {
			jsonObj.put(PROP_PREFERENCE_TYPE, type.toUpperCase(Locale.ENGLISH));
		}

		// Only the first description child is used, read in the requested locale.
		IStructuredElement[] descElem = elem.getChildren("description");
		if (descElem.length > 0) {
			jsonObj.put(PROP_DESCRIPTION, descElem[0].getValue(locale));
		}

		// Compares the attribute as written, so options are read only when type is exactly "list";
		// an empty option list is left out.
		if (type != null && type.equals(PREFERENCE_TYPE_LIST)) {
			JSONArray options =
					readPreferenceOptions(elem.getChildren("option"), locale);
			if (!options.isEmpty()) {
				jsonObj.put(PROP_OPTIONS, options);
			}
		}

		return jsonObj;
	}

	/**
	 * Each option is read on its own, so a missing attribute drops only that option.
	 */
	private static JSONArray readPreferenceOptions(IStructuredElement[] elems, Locale locale) {
		JSONArray jsonArray = new JSONArray();

		for (IStructuredElement elem : elems) {
			try {
				jsonArray.add(readPreferenceOption(elem, locale));
			} catch (IllegalArgumentException e) {
				LOG.error(e.getMessage());
			}
		}

		return jsonArray;
	}

	private static JSONObject readPreferenceOption(IStructuredElement elem, Locale locale)
			throws IllegalArgumentException
	{
		JSONObject jsonObj = new JSONObject();

		// The option's "name" becomes its label and its "id" becomes its value.
		jsonObj.put(PROP_LABEL, readRequired("name", elem, locale));
		jsonObj.put(PROP_VALUE, readRequired("id", elem, locale));

		return jsonObj;
	}

	/**
	 * The value is read without a locale and matched case-insensitively against "true" and
	 * "false". A value such as "yes" is logged and, like a missing attribute, yields the default.
	 */
	private static boolean readBoolean(String name, IStructuredElement elem, boolean defaultValue) {
		// A null attribute means absent and returns the default without logging.
		String value = elem.getAttribute(name);
		if (value != null) {
			if (value.equalsIgnoreCase(String.valueOf(true))) {
				return true;
			} else if (value.equalsIgnoreCase(String.valueOf(false))) {
				return false;
			} else {
				String msg = new StringBuilder(60)
						.append("Invalid boolean value \"").append(value) //$NON-NLS-1$
						.append("\" for attribute \"").append(name) //$NON-NLS-1$
						.append("\" on element \"").append(elem.getName()) //$NON-NLS-1$
						.append("\" declared from ").append(elem.getContributor()) //$NON-NLS-1$
						.append(" (defaulting to ").append(String.valueOf(defaultValue)) //$NON-NLS-1$
						.append(')').toString();
				LOG.warn(msg);
			}
		}
		return defaultValue;
	}

	/**
	 * Unlike readBoolean, a bad value here throws instead of falling back, so the caller drops the
	 * element; the value is read without a locale.
	 */
	private static int readInt(String name, IStructuredElement elem, int defaultValue) {
		String value = elem.getAttribute(name);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				String msg = new StringBuilder(50)
						.append("Invalid integer value \"").append(value) //$NON-NLS-1$
						.append("\" for attribute \"").append(name) //$NON-NLS-1$
						.append("\" on element \"").append(elem.getName()) //$NON-NLS-1$
						.append("\" declared from ").append(elem.getContributor()) //$NON-NLS-1$
						.append(" (skipping element)").toString(); //$NON-NLS-1$
				// The message ends with "(skipping element)" because the caller logs only this
				// text and discards the element.
				throw new IllegalArgumentException(msg);
			}
		}
		return defaultValue;
	}

	/**
	 * The lookup uses the locale, so translatable attributes such as title come back localized; a
	 * null value throws.
	 */
	private static String readRequired(String name, IStructuredElement elem, Locale locale)
			throws IllegalArgumentException
	{
		// A missing attribute throws at once, so later attributes of the element are not read.
		String value = elem.getAttribute(locale, name);
		if (value != null) {
			return value;
		} else {
			String msg = new StringBuilder(50)
					.append("Missing required attribute \"").append(name) //$NON-NLS-1$
					.append("\" on element \"").append(elem.getName()) //$NON-NLS-1$
					.append("\" declared from ").append(elem.getContributor()) //$NON-NLS-1$
					.append(" (skipping element)").toString(); //$NON-NLS-1$
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Wraps a viewlet definition in the SOAP response envelope of
	 * getViewletDefinitions.
	 *
	 * @param json viewlet definition
	 * @return wrapped viewlet definition
	 */
	private static String wrapInSOAP(String json) {
		// The definition JSON is placed inside the values array of the envelope, between the
		// prefix and the suffix.
		StringBuilder buf = new StringBuilder(SOAP_ENVELOPE_LEN + json.length());
		buf.append(SOAP_PREFIX);
		buf.append(json);
		buf.append(SOAP_SUFFIX);
		return buf.toString();
	}
}
