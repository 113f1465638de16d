/*
 * Stand-in for the platform's dependency of a module on a web bundle's module.
 */
package net.galbenia.ajax.model;

public class WebBundleDependency {

    private final String moduleId;

    public WebBundleDependency(String moduleId) {
        this.moduleId = moduleId;
    }
}
