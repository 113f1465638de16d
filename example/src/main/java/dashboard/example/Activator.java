/*
 * Registers four servlets, one under each of the fixed paths below, on every HttpService that an
 * OSGi service tracker reports. Dashboard classes can then be reached over HTTP without the
 * platform's own wiring. Each servlet builds the dashboard object it needs and writes that
 * object's output: a JavaScript module, a JSON catalog list, JSON initialization data, or whatever
 * the proxy service writes. The catalog, initializer and configuration servlets build a new object
 * per request, while the proxy servlet keeps one. The tracker is created and opened in start and
 * closed in stop, so start must run first.
 */
package dashboard.example;

import com.ibm.team.dashboard.internal.web.DashboardConfigurationResourceProvider;
import com.ibm.team.dashboard.internal.web.IFrameProxyService;
import com.ibm.team.dashboard.internal.web.ViewletCatalog;
import com.ibm.team.dashboard.internal.web.WebUIInitializer;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ensemble.catalog.IWidgetCatalogEntry;
import net.galbenia.ensemble.catalog.Preference;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Does the platform's part for the dashboard classes that the platform itself calls: each is
 * created as the platform would and put behind a path of its own.
 */
public class Activator implements BundleActivator {

    /**
     * These are HttpService aliases, so each must begin with a slash and must not end with one,
     * and registering an alias already in use on the same service fails.
     */
    public static final String PATH_CONFIGURATION = "/example/configuration";
    public static final String PATH_CATALOG = "/example/catalog";
    public static final String PATH_INITIALIZER = "/example/initializer";
    public static final String PATH_IFRAME_PROXY_SERVICE = "/example/iframeproxy";

    /**
     * Assigned in start and closed in stop, so stop relies on start having run first.
     */
    private ServiceTracker<HttpService, HttpService> tracker;

    @Override
    public void start(BundleContext context) throws Exception {
        // With no customizer filter, the tracker follows every HttpService in the framework, and
        // addingService runs once for each, including those already registered when open is
        // called.
        tracker = new ServiceTracker<HttpService, HttpService>(context, HttpService.class, null) {
            @Override
            public HttpService addingService(org.osgi.framework.ServiceReference<HttpService> reference) {
                HttpService http = super.addingService(reference);
                try {
                    // Fresh servlet instances are made for each HttpService that appears.
                    http.registerServlet(PATH_CONFIGURATION, new ConfigurationModuleServlet(), null, null);
                    http.registerServlet(PATH_CATALOG, new CatalogServlet(), null, null);
                    http.registerServlet(PATH_INITIALIZER, new InitializerServlet(), null, null);
                    http.registerServlet(PATH_IFRAME_PROXY_SERVICE, new IFrameProxyServiceServlet(), null, null);
                } catch (Exception e) {
                    // A registration failure, such as an alias already taken, is rethrown
                    // unchecked because addingService cannot declare checked exceptions; servlets
                    // registered before the failing call stay registered.
                    throw new IllegalStateException(e);
                }
                // Returning the service rather than null keeps it tracked.
                return http;
            }
        };
        // addingService may already run during this call for services registered before the bundle
        // started.
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        tracker.close();
    }

    /** Serves the configuration module as the platform's module loader would. */
    static class ConfigurationModuleServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The path info after the alias selects the module, and a new provider is built for
            // each request.
            Resource module = new DashboardConfigurationResourceProvider().provide(req.getPathInfo());
            RenderContext context = new RenderContext();
            Resource.State state = new Resource.State();
            // getState fills state, so the ETag header must be read after this call; both headers
            // are set before write, since writing the body may commit the response.
            module.getState(context, state);
            resp.setContentType(JavaScriptResource.CONTENT_TYPE);
            resp.setHeader("ETag", state.getETag());
            module.write(resp.getWriter(), context);
        }
    }

    /** Lists the catalog's entries in the request's language; ?clientVersion= sets the client's version. */
    static class CatalogServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Locale locale = req.getLocale();
            ViewletCatalog catalog = new ViewletCatalog(BootstrapProperties.getFrontsideUrl());
            // A request without clientVersion passes null here.
            catalog.setDashboardClientVersion(req.getParameter("clientVersion"));
            JSONArray entries = new JSONArray();
            for (IWidgetCatalogEntry entry : catalog.getEntries()) {
                JSONObject json = new JSONObject();
                json.put("id", entry.getId());
                // Localized fields use the request's preferred locale, which the servlet API
                // replaces with the server default when no Accept-Language header is sent.
                json.put("title", entry.getTitle(locale));
                json.put("description", entry.getDescription(locale));
                json.put("widgetUri", entry.getWidgetUri());
                json.put("icon", entry.getIcon(locale));
                json.put("thumbnail", entry.getThumbnail(locale));
                json.put("preview", entry.getPreview(locale));
                JSONArray categories = new JSONArray();
                categories.addAll(entry.getCategories(locale));
                json.put("categories", categories);
                JSONObject preferences = new JSONObject();
                for (Preference preference : entry.getPreferences(locale)) {
                    // Preferences are flattened into one object keyed by preference name.
                    preferences.put(preference.getName(), preference.getValue());
                }
                json.put("preferences", preferences);
                // Every entry is cast to ViewletCatalog.ViewletCatalogEntry, so an entry of any
                // other type ends the request with a ClassCastException.
                json.put("gadgetable", ((ViewletCatalog.ViewletCatalogEntry) entry).isGadgetable());
                entries.add(json);
            }
            resp.setContentType("application/json;charset=UTF-8");
            // The array is serialized only after all entries are built, so nothing is written if
            // building one entry fails.
            resp.getWriter().write(entries.toJSONString());
        }
    }

    /** Answers the web UI's initialization data. */
    static class InitializerServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("application/json;charset=UTF-8");
            // A new initializer is built per request and its JSON object is written unchanged.
            resp.getWriter().write(new WebUIInitializer().getInitializationData().toJSONString());
        }
    }

    /** Hands each request to the proxy REST service, with the path after this servlet's own. */
    static class IFrameProxyServiceServlet extends HttpServlet {
        /**
         * One service object handles every request to this servlet, so concurrent requests share
         * it.
         */
        private final IFrameProxyService service = new IFrameProxyService();

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // the platform hands the path on as it stands in the request, still encoded
            String path = req.getRequestURI().substring(req.getContextPath().length() + req.getServletPath().length());
            // Cutting the context and servlet path lengths off the raw URI leaves the encoded
            // remainder: for /example/iframeproxy/a%20b/c with an empty context path, path is
            // /a%20b/c and pathInfo becomes a%20b/c. With nothing after the alias, pathInfo is
            // empty.
            String pathInfo = path.startsWith("/") ? path.substring(1) : path;
            // Overriding service rather than doGet sends every HTTP method here.
            service.service(IFrameProxyService.Bogus.class.getName(), pathInfo, req, resp);
        }
    }
}
