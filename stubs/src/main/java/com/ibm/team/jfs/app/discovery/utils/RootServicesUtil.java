/*
 * Stand-in for the platform's root services document: the OAuth URLs of the team server whose
 * discovery (root services) URL it is given, which lie beside that document.
 */
package com.ibm.team.jfs.app.discovery.utils;

public class RootServicesUtil {

    private final String serverUrl;

    public RootServicesUtil(String rootServicesUrl) {
        this.serverUrl = rootServicesUrl.substring(0, rootServicesUrl.lastIndexOf('/'));
    }

    public String getOauthAccessTokenUrl() {
        return serverUrl + "/oauth-access-token"; //$NON-NLS-1$
    }

    public String getOauthRequestTokenUrl() {
        return serverUrl + "/oauth-request-token"; //$NON-NLS-1$
    }

    public String getOauthUserAuthorizationUrl() {
        return serverUrl + "/oauth-authorize"; //$NON-NLS-1$
    }
}
