/*
 * Stand-in for the platform's widget catalog entry interface.
 */
package net.galbenia.ensemble.catalog;

import java.util.Collection;
import java.util.Locale;

public interface IWidgetCatalogEntry {

    String getId();

    String getTitle(Locale locale);

    String getDescription(Locale locale);

    String getWidgetUri();

    String getIcon(Locale locale);

    String getThumbnail(Locale locale);

    String getPreview(Locale locale);

    Collection<String> getCategories(Locale locale);

    Collection<Preference> getPreferences(Locale locale);
}
