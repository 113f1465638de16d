/*
 * Stand-in for the platform's gadget module: a viewlet made available at an alias. Registering
 * puts it in the stand-in's module registry; serving modules is the platform's part.
 */
package net.galbenia.ajax.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GadgetModule {

    static final Map<String, GadgetModule> REGISTRY = new ConcurrentHashMap<String, GadgetModule>();

    private final String id;
    private final String alias;
    private final String widget;
    private final String icon;
    private final String definition;
    private final List<WebBundleDependency> dependencies = new ArrayList<WebBundleDependency>();

    public GadgetModule(String id, String alias, String widget, String icon, String definition) {
        this.id = id;
        this.alias = alias;
        this.widget = widget;
        this.icon = icon;
        this.definition = definition;
    }

    public void addDependency(WebBundleDependency dependency) {
        dependencies.add(dependency);
    }

    public void register() {
        REGISTRY.put(alias, this);
    }
}
