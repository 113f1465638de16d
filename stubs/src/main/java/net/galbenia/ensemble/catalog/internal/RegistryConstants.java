/*
 * Stand-in for the platform's registry constants; the dashboard uses none of them.
 */
package net.galbenia.ensemble.catalog.internal;

public interface RegistryConstants {
}
