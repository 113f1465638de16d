/*
 * Stand-in for the platform's widget catalog interface.
 */
package net.galbenia.ensemble.catalog;

import java.util.Collection;

public interface IWidgetCatalog2 {

    Collection<IWidgetCatalogEntry> getEntries();
}
