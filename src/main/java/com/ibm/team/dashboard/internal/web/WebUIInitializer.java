/*
 * Builds the dashboard web UI's initialization data: a JSON object whose single value field is
 * true only when the license service returns a non-null result for each entry of the array it
 * gives back for the four dashboard operation ids. The license service is looked up through the
 * inherited getService each time the data is built.
 */
package com.ibm.team.dashboard.internal.web;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IWebUIInitializer;

public class WebUIInitializer extends AbstractService implements IWebUIInitializer {

	public static final String[] OPERATION_IDS = {
		"com.ibm.team.dashboard.viewPersonalDashboard",
		"com.ibm.team.dashboard.viewTeamDashboard",
		"com.ibm.team.dashboard.viewProjectDashboard",
		"com.ibm.team.dashboard.viewDashboard"
	};

	public WebUIInitializer() {
		super();
	}

	public JSONObject getInitializationData() {
		final JSONObject initData = new JSONObject();
		final ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
		final String[] results = licenseService.checkLicenses(OPERATION_IDS);
		Boolean value = Boolean.TRUE;
		// An empty results array leaves value true; the first null result sets it false and ends
		// the scan.
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null) {
				value = Boolean.FALSE;
				break;
			}
		}
		initData.put("value", value);
		return (initData);
	}
}
