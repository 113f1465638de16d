/*
 * Stand-in for the platform's wrapper of a registry element. The multi-language registry
 * translates each attribute for the locale asked; an image is served under the root URL at
 * {contributor}/{path}.
 */
package net.galbenia.ensemble.catalog.internal.registry;

import java.util.Locale;

import org.eclipse.core.runtime.IConfigurationElement;

public class RegistryElementWrapper implements IStructuredElement {

    private final IConfigurationElement element;

    public RegistryElementWrapper(IConfigurationElement element) {
        this.element = element;
    }

    public static IStructuredElement[] wrap(IConfigurationElement[] elements) {
        IStructuredElement[] wrapped = new IStructuredElement[elements.length];
        for (int i = 0; i < elements.length; i++) {
            wrapped[i] = new RegistryElementWrapper(elements[i]);
        }
        return wrapped;
    }

    public String getName() {
        return element.getName();
    }

    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    public String getAttribute(Locale locale, String name) {
        return element.getAttribute(name, locale.toString());
    }

    public String getValue(Locale locale) {
        return element.getValue(locale.toString());
    }

    public IStructuredElement[] getChildren(String name) {
        return wrap(element.getChildren(name));
    }

    public String getContributor() {
        return element.getContributor().getName();
    }

    public String getImageUrl(String rootUrl, Locale locale, String name) {
        String path = getAttribute(locale, name);
        return path == null ? null : rootUrl + '/' + getContributor() + '/' + path;
    }
}
