/*
 * Stand-in for the platform's JavaScript resource type.
 */
package net.galbenia.ajax.model;

public final class JavaScriptResource {

    public static final String TYPE = "javascript"; //$NON-NLS-1$

    public static final String CONTENT_TYPE = "text/javascript;charset=UTF-8"; //$NON-NLS-1$
}
