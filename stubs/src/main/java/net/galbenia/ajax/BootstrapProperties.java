/*
 * Stand-in for the platform's bootstrap settings. A setting is a system property, or else the
 * framework property of that name (run/config.ini).
 */
package net.galbenia.ajax;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public final class BootstrapProperties {

    public static final String FRONTSIDE_URL = "dashboard.frontside.url"; //$NON-NLS-1$
    public static final String DISCOVERY_SERVICE_URL = "dashboard.discovery.url"; //$NON-NLS-1$

    /**
     * @return this server's public URL, or null when it is not set
     */
    public static String getFrontsideUrl() {
        return getSetting(FRONTSIDE_URL);
    }

    /**
     * @return the URL of the team server's root services document, or null when it is not set
     */
    public static String getDiscoveryServiceUrl() {
        return getSetting(DISCOVERY_SERVICE_URL);
    }

    public static String getSetting(String key) {
        String value = System.getProperty(key);
        Bundle bundle = FrameworkUtil.getBundle(BootstrapProperties.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (value == null && context != null) {
            value = context.getProperty(key);
        }
        return value;
    }
}
