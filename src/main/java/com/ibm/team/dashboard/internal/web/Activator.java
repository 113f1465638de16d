/*
 * Publishes this bundle's web servlets on the OSGi HttpService for as long as one is available.
 * start opens a ServiceTracker whose customizer sends add and remove callbacks to
 * handleHttpServiceAdded and handleHttpServiceRemoved, and stop closes that tracker. The
 * httpService field holds the single service the servlets are bound to, so a second HttpService
 * that appears later is tracked but gets nothing. Each registration failure is logged and the next
 * servlet is still registered, and unregistering tolerates aliases that never got registered.
 */
package com.ibm.team.dashboard.internal.web;

import com.ibm.team.dashboard.internal.opensocial.adapter.GadgetServlet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator {

    private static final Log LOG = LogFactory.getLog(Activator.class);

    
    /**
     * Each alias is used by both a register and an unregister method, so the two sides stay paired
     * only while they use the same constant.
     */
    private static final String PATH_VIEWLET_IMG = "/viewlet-image";
    private static final String PATH_VIEWLET = "/viewlet";
    private static final String PATH_GADGETS = "/gadgetAdapter";
    private static final String PATH_DASHBOARD_TEMPLATES = "/dashboard-template-app";

    /**
     * Needed by the tracker customizer to resolve a ServiceReference into the service object; it
     * is valid only between start and stop.
     */
    private BundleContext context;
    private ServiceTracker httpServiceTracker;
    /**
     * The service the servlets are currently registered on, or null when none is; the register and
     * unregister methods all read it.
     */
    private HttpService httpService;

    @Override
public void start(BundleContext context) throws Exception {
        // The context must be stored before the tracker opens, because open() can call
        // addingService at once for an HttpService that is already registered, and addingService
        // uses this field.
        this.context = context;
        
        openHttpServiceTracker();
    }

    @Override
public void stop(BundleContext context) throws Exception {
        // ServiceTracker.close calls removedService for each tracked service, so the servlets are
        // unregistered here, before the context is cleared.
        closeHttpServiceTracker();
        
        this.context = null;
    }


    private void closeHttpServiceTracker() {
        httpServiceTracker.close();
        httpServiceTracker = null;
    }


    /**
     * Creates the {@link ServiceTrackerCustomizer} for the {@link HttpService}.
     * 
     * @return the {@link ServiceTrackerCustomizer} for the {@link HttpService}
     */
    private ServiceTrackerCustomizer createHttpServiceTrackerCustomizer() {
        return new ServiceTrackerCustomizer() {
            @Override
public Object addingService(ServiceReference reference) {
                // The cast holds because the tracker is created for the HttpService class name
                // only.
                HttpService service = (HttpService) context.getService(reference);
                
                handleHttpServiceAdded(service);
                                    
                // Returning the service object makes the tracker track it and hand the same object
                // back to removedService, where it is compared with the httpService field.
                return service; 
            }

            @Override
public void modifiedService(ServiceReference reference, Object service) {
            }

            @Override
public void removedService(ServiceReference reference, Object service) {
                handleHttpServiceRemoved((HttpService) service);
            }
        };
    }

    
    private void handleHttpServiceAdded(HttpService service) {
        
        // Only the first HttpService gets the servlets; any later one returns here and stays
        // unused.
        if (this.httpService != null)
            return;

        // The field must be set before the register calls, since each of them registers on
        // httpService.
        this.httpService = service;
        
        registerViewletDefinitionServlet();
        registerViewletImageServlet();
        registerGadgetServlet();
        registerDashboardTemplatesServlet();
        registerIFrameProxyServlet();
    }
    private void handleHttpServiceRemoved(HttpService service) {
        
        // Reference comparison: removing a service other than the one in use leaves the
        // registrations alone.
        if (this.httpService != service)
            return;
        
        unregisterViewletDefinitionServlet();
        unregisterViewletImageServlet();
        unregisterGadgetServlet();
        unregisterDashboardTemplatesServlet();
        unregisterIFrameProxyServlet();
        // Cleared only after the unregister calls, because unregister goes through this field.
        this.httpService = null;
    }


    /** 
     * Opens the {@link ServiceTracker} for the {@link HttpService}.
     */
    private void openHttpServiceTracker() {
        String name = HttpService.class.getName();
        ServiceTrackerCustomizer customizer = createHttpServiceTrackerCustomizer();
        
        this.httpServiceTracker = new ServiceTracker(context, name, customizer);
        httpServiceTracker.open();
    }

    
    private void registerViewletDefinitionServlet() {
        
        try {
        
            Servlet servlet = new ViewletDefinitionServlet();
            // Null init parameters and a null HttpContext; under the HttpService contract a null
            // context means the service's default context is used.
            httpService.registerServlet(PATH_VIEWLET, servlet, null, null); // $NON-NLS-1$
        
        } catch(ServletException e) {
            // The failure is only logged, so the remaining servlets are still registered and the
            // bundle keeps running.
            LOG.error("ServletException registering servlet", e); //$NON-NLS-1$
        
        } catch(NamespaceException e) {
            // Thrown when the alias is already in use on this HttpService.
            LOG.error("NamespaceException registering servlet", e); //$NON-NLS-1$
        }
    }


    private void registerViewletImageServlet() {
        
        try {
        
            Servlet servlet = new ViewletImageServlet();
            httpService.registerServlet(PATH_VIEWLET_IMG, servlet, null, null); // $NON-NLS-1$
        
        } catch(ServletException e) {
            LOG.error("ServletException registering servlet", e); //$NON-NLS-1$
        
        } catch(NamespaceException e) {
            LOG.error("NamespaceException registering servlet", e); //$NON-NLS-1$
        }
    }
    
    
    private void registerGadgetServlet() {
        
        try {
        
            Servlet servlet = new GadgetServlet();
            httpService.registerServlet(PATH_GADGETS, servlet, null, null); // $NON-NLS-1$
        
        } catch(ServletException e) {
            LOG.error("ServletException registering servlet", e); //$NON-NLS-1$
        
        } catch(NamespaceException e) {
            LOG.error("NamespaceException registering servlet", e); //$NON-NLS-1$
        }
    }

    
    private void registerDashboardTemplatesServlet() {
        
        try {
        
            Servlet servlet = new DashboardTemplateServlet();
            httpService.registerServlet(PATH_DASHBOARD_TEMPLATES, servlet, null, null); // $NON-NLS-1$
        
        } catch(ServletException e) {
            LOG.error("ServletException registering servlet", e); //$NON-NLS-1$
        
        } catch(NamespaceException e) {
            LOG.error("NamespaceException registering servlet", e); //$NON-NLS-1$
        }
    }

    private void registerIFrameProxyServlet() {
        
        try {
        
            Servlet servlet = new IFrameProxyServlet();
            httpService.registerServlet(IFrameProxyServlet.PATH, servlet, null, null); // $NON-NLS-1$
        
        } catch(ServletException e) {
            LOG.error("ServletException registering servlet", e); //$NON-NLS-1$
        
        } catch(NamespaceException e) {
            LOG.error("NamespaceException registering servlet", e); //$NON-NLS-1$
        }
    }

    private void unregisterViewletDefinitionServlet() {
        unregister(PATH_VIEWLET); // $NON-NLS-1$
    }


    private void unregisterViewletImageServlet() {
        unregister(PATH_VIEWLET_IMG); // $NON-NLS-1$
    }
    
    
    private void unregisterGadgetServlet() {
        unregister(PATH_GADGETS); // $NON-NLS-1$
    }

    
    private void unregisterDashboardTemplatesServlet() {
        unregister(PATH_DASHBOARD_TEMPLATES); // $NON-NLS-1$
    }


    private void unregisterIFrameProxyServlet() {
        unregister(IFrameProxyServlet.PATH); // $NON-NLS-1$
    }


    /** A servlet whose registration failed is not known to the {@link HttpService}: nothing to unregister. */
    private void unregister(String alias) {
        // HttpService.unregister throws IllegalArgumentException for an alias it does not hold;
        // ignoring it lets handleHttpServiceRemoved go on to unregister the remaining aliases.
        try {
            httpService.unregister(alias);
        } catch(IllegalArgumentException e) {
        }
    }

}
