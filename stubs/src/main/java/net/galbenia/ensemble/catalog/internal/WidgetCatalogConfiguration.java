/*
 * Stand-in for the platform's catalog configuration: whether this server is the team server is
 * the setting dashboard.team.server.
 */
package net.galbenia.ensemble.catalog.internal;

import net.galbenia.ajax.BootstrapProperties;

public final class WidgetCatalogConfiguration {

    public static boolean isThisJazzTeamServer() {
        return Boolean.parseBoolean(BootstrapProperties.getSetting("dashboard.team.server")); //$NON-NLS-1$
    }
}
