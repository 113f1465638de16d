/*
 * Stand-in for the platform's access to the team server's root services, found at the discovery
 * service URL setting, or else at /rootservices on the server that the request came to.
 */
package net.galbenia.ajax.service.internal.util;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.BootstrapProperties;

public final class RootServices {

    public static RootServicesUtil remote(HttpServletRequest request) {
        String url = BootstrapProperties.getDiscoveryServiceUrl();
        if (url == null) {
            url = request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort() + "/rootservices"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new RootServicesUtil(url);
    }
}
