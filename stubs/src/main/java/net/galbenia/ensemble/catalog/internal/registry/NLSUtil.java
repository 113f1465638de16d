/*
 * Stand-in for the platform's translation helper: a bundle's plugin*.properties for a locale.
 */
package net.galbenia.ensemble.catalog.internal.registry;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

public final class NLSUtil {

    /**
     * @return the bundle's plugin properties for the locale, falling back to the less specific
     *         ones and not to the server's locale, or null when it has none
     */
    public static ResourceBundle getResourceBundle(Bundle bundle, Locale locale) {
        try {
            return ResourceBundle.getBundle("plugin", locale, bundle.adapt(BundleWiring.class).getClassLoader(), //$NON-NLS-1$
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
