/*
 * Stand-in for the platform's context of one rendering of resources.
 */
package net.galbenia.ajax.model;

public class RenderContext {
}
