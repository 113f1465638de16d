/*
 * Stand-in for the platform's view of an extension element, translated for the locale asked.
 */
package net.galbenia.ensemble.catalog.internal.registry;

import java.util.Locale;

public interface IStructuredElement {

    String getName();

    String getAttribute(String name);

    String getAttribute(Locale locale, String name);

    String getValue(Locale locale);

    IStructuredElement[] getChildren(String name);

    /**
     * @return the name of the contributing bundle
     */
    String getContributor();

    /**
     * @return the URL under rootUrl of the contributor's image that the attribute names, or null
     */
    String getImageUrl(String rootUrl, Locale locale, String name);
}
