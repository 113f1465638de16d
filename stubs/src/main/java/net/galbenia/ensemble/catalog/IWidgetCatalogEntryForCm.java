/*
 * Stand-in for the platform's widget catalog entry interface for content management.
 */
package net.galbenia.ensemble.catalog;

public interface IWidgetCatalogEntryForCm extends IWidgetCatalogEntry {
}
