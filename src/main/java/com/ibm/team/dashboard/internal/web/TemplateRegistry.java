package com.ibm.team.dashboard.internal.web;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

import net.galbenia.ensemble.catalog.internal.registry.NLSUtil;
import net.galbenia.ensemble.catalog.internal.registry.UntranslatedExtensionRegistry;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * This class reads the Dashboard Template Extension Point
 * 
 * Extension Point: com.ibm.team.dashboard.common.templates
 *      is used for registration of Dashboard Templates for behavior of Dashboard User Interface.
 *      
 * <p>Extension specification:</p>
 * <ul>
 * <li>one {@code dashboard-template} element per extension
 * <li>{@code type} attribute must be "contributor"
 * <li>{@code path} attribute is path to template resource
 * </ul>
 * 
 * <p>For example:</p>
 * <pre>
 *   <extension name="dashboard-templates" point="com.ibm.team.dashboard.common.templates">
 *     <dashboard-template type="contributor" path="templates/template.rdf"/>
 *   </extension>
 * </pre>
 * 
 */
public final class TemplateRegistry {
    
    private static final String ATTRIBUTE_PATH = "path"; // $NON-NLS-1$
    private static final String ATTRIBUTE_TYPE = "type"; // $NON-NLS-1$
    private static final String EXTENSION_POINT = "com.ibm.team.dashboard.common.templates"; // $NON-NLS-1$
    private static final String ELEMENT_TEMPLATE = "dashboard-template"; // $NON-NLS-1$
    private static final String TYPE_CONTRIBUTOR = "contributor"; // $NON-NLS-1$

    /**
     * Returns the Personal Dashboard Template. A user may create a Personal
     * Dashboard using this template.
     * 
     * @param locale user locale
     * @return personal dashboard template or {@code null} if no template registered
     * @throws IOException if the template resource cannot be opened
     */
    public static final TemplateDescriptor getPersonalDashboardTemplate(Locale locale) throws IOException {
        
        IExtensionRegistry registry = UntranslatedExtensionRegistry.getInstance();
        IConfigurationElement[] elems = registry.getConfigurationElementsFor(EXTENSION_POINT);

        for (int i = 0; i < elems.length; i++) {
            IConfigurationElement elem = elems[i];
            if (elem.getName().equals(ELEMENT_TEMPLATE)) {
                String type = elem.getAttribute(ATTRIBUTE_TYPE);
                String path = elem.getAttribute(ATTRIBUTE_PATH);
                if (TYPE_CONTRIBUTOR.equals(type) && path != null) {
                    String bundleName = elem.getContributor().getName();
                    Bundle bundle = Platform.getBundle(bundleName);
                    if (bundle != null) {
                        URL url = bundle.getEntry(path);
                        if (url != null) {
                            URLConnection connection = url.openConnection();
                            TemplateDescriptor desc = new TemplateDescriptor(url);
                            desc.setLastModified(new Date(connection.getLastModified()));
                            desc.setResourceBundle(NLSUtil.getResourceBundle(bundle, locale));
                            return desc;
                        }
                    }
                }
            }
        }
        return null;
    }
    
}
