package com.ibm.team.dashboard.internal.opensocial.adapter;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;

public class GadgetDefinitionUtil {
	protected static final String PROP_ALLOW_REMOTE = "allowRemote";
	protected static final String PROP_APPLIES_TO = "appliesTo";
	protected static final String PROP_CLOSABLE = "closable";
	protected static final String PROP_COLLAPSABLE = "collapsable";
	protected static final String PROP_DEFAULT_VALUE = "defaultValue";
	protected static final String PROP_DESCRIPTION = "description";
	protected static final String PROP_DYNAMIC_TITLE = "dynamicTitle";
	protected static final String PROP_GADGETABLE = "gadgetable";
	protected static final String PROP_EDITABLE = "editable";
	protected static final String PROP_FILTERABLE = "filterable";
	protected static final String PROP_ICON = "icon";
	protected static final String PROP_ID = "id";
	protected static final String PROP_LABEL = "label";
	protected static final String PROP_NAME = "name";
	protected static final String PROP_OPTIONS = "options";
	protected static final String PROP_PREFERENCE_DEFINITIONS = "preferenceDefinitions";
	protected static final String PROP_PREFERENCE_TYPE = "preferenceType";
	protected static final String PROP_REFRESH_INTERVAL = "refreshInterval";
	protected static final String PROP_REQUIRED = "required";
	protected static final String PROP_SCOPE_SENSITIVE = "scopeSensitive";
	protected static final String PROP_SCOPE_SUBTEAMS = "scopeSubteams";
	protected static final String PROP_TITLE_AS_HYPERLINK = "titleAsHyperlink";
	protected static final String PROP_TRIM = "trim";
	protected static final String PROP_VALUE = "value";
	protected static final String PROP_VERSION = "version";
	protected static final String PROP_WIDGET = "widget";
	protected static final String PROP_ZOOMABLE = "zoomable";
	
	/**
	 * unmarshalResponse uses only the lengths of SOAP_PREFIX and SOAP_SUFFIX and never compares
	 * their text. The response must begin and end with exactly these strings, or the cut lands in
	 * the wrong place.
	 */
	private static final String SOAP_PREFIX = "{\"soapenv:Body\":{\"_eQualifiedClassName\":\"http:\\/\\/schemas.xmlsoap.org\\/soap\\/envelope\\/:Body\",\"response\":{\"interface\":\"com.ibm.team.dashboard.common.internal.service.IDashboardRestService\",\"method\":\"getViewletDefinitions\",\"_eQualifiedClassName\":\"http:\\/\\/\\/com\\/ibm\\/team\\/core\\/services.ecore:Response\",\"returnValue\":{\"type\":\"COMPLEX\",\"_eQualifiedClassName\":\"http:\\/\\/\\/com\\/ibm\\/team\\/core\\/services.ecore:ComplexArrayDataArg\",\"values\":[";
	private static final String SOAP_SUFFIX = "]}}},\"_eQualifiedClassName\":\"http:\\/\\/schemas.xmlsoap.org\\/soap\\/envelope\\/:Envelope\"}";

	/**
	 * Types of user preferences that can be used for Gadgets.
	 */
	public enum UserPref {		
		/**
		 * Each type string is written into the datatype attribute of a UserPref element that
		 * GadgetServlet.createUserPref builds.
		 */
		STRING("string"), //$NON-NLS-1$ Maps from PreferenceType.STRING or PreferenceType.INTEGER
		BOOL("bool"), //$NON-NLS-1$ Maps from PreferenceType.BOOLEAN
		ENUM("enum"), //$NON-NLS-1$ Maps from PreferenceType.LIST
		HIDDEN("hidden"), //$NON-NLS-1$ Applied to other pref types which we do not support
		LIST("list"), //$NON-NLS-1$
		;
		
		final String type;
		
		private UserPref(final String type) {
			this.type = type;
		}

		public String type() {
			return type;
		}
	}
	
	/**
	 * Strips off from the response the SOAP package
	 * 
	 * @param soapResponse
	 * @return the result as a JSONObject
	 */
	public static JSONObject unmarshalResponse(String soapResponse) {
		if (soapResponse == null) {
			return null;
		}
		
		// A response shorter than prefix plus suffix makes substring throw
		// StringIndexOutOfBoundsException.
		soapResponse = soapResponse.substring(SOAP_PREFIX.length());
		soapResponse = soapResponse.substring(0, soapResponse.length() - SOAP_SUFFIX.length());
		
		JSONObject result = null;
		
		try {
			// The remaining text must parse to a JSON object for the cast to hold. A read failure
			// yields null.
			result = (JSONObject) JSONObject.parse(new StringReader(soapResponse));
		} catch (IOException e) {
			//Ignore it and return null as result
		}
		
		return result;
	}
	
	/**
	 * Map the remote type of the viewlet's preference to a
	 * UserPref.  This is used to write out all the
	 * same information to the viewlet's UserPref array in the
	 * gadget servlet.
	 * @param def
	 * @param canBeNull
	 * @return if canBeNull is true then it maps to a null UserPref that means skip this. On false, it will be use to HIDDEN type
	 */
	public static UserPref mapViewletPrefType(JSONObject def, final boolean canBeNull) {
		// A missing preferenceType is treated like an unrecognised one.
		String defType = (String)def.get(GadgetDefinitionUtil.PROP_PREFERENCE_TYPE);
		if (defType == null) {
			return canBeNull ? null : UserPref.HIDDEN;
		}
		
		// Matching ignores case, so "list" and "List" both map to ENUM.
		defType = defType.toUpperCase();
		if ("STRING".equals(defType)) { //$NON-NLS-1$
			return UserPref.STRING;
		} else if ("BOOLEAN".equals(defType)) { //$NON-NLS-1$
			return UserPref.BOOL;
		} else if ("HIDDEN".equals(defType)) { //$NON-NLS-1$
			return UserPref.HIDDEN;
		} else if ("LIST".equals(defType)) { //$NON-NLS-1$
			// LIST maps to ENUM, so this method never returns UserPref.LIST.
			return UserPref.ENUM;
		} else if ("INTEGER".equals(defType)) { //$NON-NLS-1$
			return UserPref.STRING;
		}
		
		// Unrecognised types are dropped when canBeNull is true and hidden otherwise.
		if (canBeNull) {
			return null;
		}
		
		return UserPref.HIDDEN;
	}
	
	/**
	 * Adds to each preference definition whether its type is supported
	 *     and the gadget preference type it maps to.
	 * @param viewletDef
	 */
	public static void processPreferenceDefinitions(JSONObject viewletDef) {
		final JSONArray preferenceDefs = (JSONArray) viewletDef.get(PROP_PREFERENCE_DEFINITIONS);
		if (preferenceDefs == null) {
			return;
		}

		for (int i = 0; i < preferenceDefs.size(); i++) {

			final JSONObject pref = (JSONObject) preferenceDefs.get(i);

			// The flag is stored as the string "true" or "false", not as a Boolean.
			pref.put("isSupportedPrefType", (mapViewletPrefType(pref, true)==null)?"false":"true"); //$NON-NLS-1$ //$NON-NLS-2$
			pref.put("mappedPrefType", mapViewletPrefType(pref, false).type());
		}
	}
}
