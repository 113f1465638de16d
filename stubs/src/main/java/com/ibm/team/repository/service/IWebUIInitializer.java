/*
 * Stand-in for the repository's web UI initializer interface.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.json.JSONObject;

public interface IWebUIInitializer {

    JSONObject getInitializationData();
}
