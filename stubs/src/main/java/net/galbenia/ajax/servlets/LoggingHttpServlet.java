/*
 * Stand-in for the platform's servlet base class, which logs the failures of the requests it serves.
 */
package net.galbenia.ajax.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public abstract class LoggingHttpServlet extends HttpServlet {

    private static final Log LOG = LogFactory.getLog(LoggingHttpServlet.class);

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        try {
            super.service(request, response);
        } catch (ServletException | IOException | RuntimeException e) {
            LOG.error("Request failed in " + getClass().getName(), e); //$NON-NLS-1$
            throw e;
        }
    }
}
