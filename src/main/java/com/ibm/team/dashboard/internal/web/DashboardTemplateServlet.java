/*
 * Answers GET requests with the personal dashboard template as RDF/XML. It rejects clients whose
 * Accept header excludes that type, looks the template up for the request locale through
 * TemplateRegistry, and returns 304 with no body when If-None-Match equals an ETag built from the
 * template's last-modified time and locale. Otherwise loadTemplate reads the template, fills in
 * server URL variables and then localized strings, and the result is written as UTF-8 with
 * Last-Modified, ETag and Vary headers.
 */
package com.ibm.team.dashboard.internal.web;

import com.ibm.team.dashboard.internal.web.util.HashUtil;
import com.ibm.team.dashboard.internal.web.util.StringUtil;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

public class DashboardTemplateServlet extends LoggingHttpServlet {

    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Variable names that loadTemplate substitutes into the template text.
     */
    private static final String VAR_JTS_URL = "jts-url"; // $NON-NLS-1$
    private static final String VAR_SERVER_URL = "server-url"; // $NON-NLS-1$
    private static final String VAR_SERVER_URL_ENCODED = "server-url-encoded"; // $NON-NLS-1$

    /**
     * Constructor.
     */
    public DashboardTemplateServlet() {
        super();
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        
        // See if response is acceptable to request:
        if (!ServletRequestUtil.isMimeTypeAcceptable(request, "application/rdf+xml", null)) {
            // The message echoes the request's Accept header to show why the 406 was sent.
            String msg = new StringBuilder("This resource is of type ")
                .append("application/rdf+xml")
                .append(". This was not acceptable according to the Accept header (")
                .append(request.getHeader("Accept"))
                .append(").")
            .toString();
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, msg);
            return;
        }
        
        Locale locale = request.getLocale();
        // A null result means no usable contribution was found; an IOException from opening the
        // resource propagates to the caller.
        TemplateDescriptor templateDesc = TemplateRegistry.getPersonalDashboardTemplate(locale);
        if (templateDesc == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        // Prepare for response caching
        String etag = generateETag(templateDesc, locale);
        
        String ifNoneMatch = request.getHeader("If-None-Match"); // $NON-NLS-1$
        // Exact string equality: a header that lists several tags, or one with a weak prefix, does
        // not match and gets the full response.
        if (ifNoneMatch != null && ifNoneMatch.equals(etag)) {
            /*
             * The client already has the current version, so the response
             * short-circuits without a body.
             */
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        
        // Load the dashboard template
        String template = loadTemplate(templateDesc);
        
        // Response
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/rdf+xml");
        response.setCharacterEncoding("UTF-8");
        // Taken from the descriptor's date, which comes from the URLConnection's last-modified
        // value.
        response.setHeader("Last-Modified", DateUtil.formatTimeRFC822(templateDesc.getLastModified()));
        response.setHeader("ETag", etag);
        // Both the chosen resource bundle and the ETag depend on the request locale, so caches
        // must key responses on Accept-Language.
        response.setHeader("Vary", "Accept-Language");
        Writer writer = ServletUtil.negotiateWriter(request, response);
        try {
            writer.write(template);
        } finally {
            try {
                // The close runs even when the write fails.
                writer.close();  // close within servlet to ensure flush...
            } catch (IOException ex) {
                ; // non-fatal, http message already complete
            }
        }
    }

    /**
     * Builds a quoted tag from the hashed last-modified time plus "_" and the locale, e.g. hash H
     * with locale en_US gives "H_en_US"; with a null locale the suffix is dropped.
     */
    private static String generateETag(TemplateDescriptor templateDesc, Locale locale) {
        StringBuilder buf = new StringBuilder();
        buf.append('"');
        buf.append(HashUtil.hash(templateDesc.getLastModified().getTime()));
        if (locale != null) {
            buf.append('_');
            buf.append(locale.toString());
        }
        buf.append('"');
        return buf.toString();
    }

    private static String getJtsUrl() {
        String discoveryUrl = BootstrapProperties.getDiscoveryServiceUrl();
        if (discoveryUrl != null) {
            // Drops the last path segment: for a discovery URL p/q the result is p.
            return discoveryUrl.substring(0, discoveryUrl.lastIndexOf('/'));
        }
        return null;
    }

    private static String loadTemplate(TemplateDescriptor templateDesc) throws IOException {
        String template = null;
        InputStream in = templateDesc.getContent();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // Copies the stream in 8 KB chunks until read reports end of stream, then decodes all
            // bytes at once so no multi-byte UTF-8 character is split across chunks.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            template = out.toString("UTF-8");
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                // no action
            }
        }
        
        // The JTS URL can be null when no discovery URL is configured.
        Map<String, String> vars = new HashMap<String, String>(4);
        String frontsideUrl = BootstrapProperties.getFrontsideUrl();
        String jtsUrl = getJtsUrl();
        vars.put(VAR_JTS_URL, jtsUrl);
        vars.put(VAR_SERVER_URL, frontsideUrl);
        vars.put(VAR_SERVER_URL_ENCODED, UriUtil.encode(frontsideUrl));
        // First pass: the three URL variables, with values formatted for XML.
        template = StringUtil.substitute(template, StringUtil.DOLLAR_SIGN_BRACES, vars, StringUtil.Format.XML);

        ResourceBundle resourceBundle = templateDesc.getResourceBundle();
        if (resourceBundle != null) {
            // Second pass replaces keys from the locale's resource bundle; without a bundle the
            // template is returned after the first pass only.
            return StringUtil.substitute(template, StringUtil.PERCENT_PREFIXED, resourceBundle, StringUtil.Format.XML);
        } else {
            return template;
        }
    }

}
