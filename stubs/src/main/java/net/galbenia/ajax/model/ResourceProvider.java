/*
 * Stand-in for the platform's provider of generated resources.
 */
package net.galbenia.ajax.model;

public abstract class ResourceProvider {

    public abstract Resource provide(String id);
}
