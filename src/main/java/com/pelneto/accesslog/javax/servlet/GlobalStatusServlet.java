/*
 * Serves a status page on GET. UserRedirect decides first whether to redirect the caller. Only
 * when it does not, the template named by the subclass's getVelocityPath is rendered into the
 * response writer. Subclasses supply nothing but the template path.
 */
package com.pelneto.accesslog.javax.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;
import com.pelneto.accesslog.javax.rest.JavaxHttpResponseAdapter;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class GlobalStatusServlet extends VelocityHttpServlet {

    private final UserRedirect userRedirect;
    private final TemplateRenderer renderer;

    public GlobalStatusServlet(UserRedirect userRedirect, TemplateRenderer renderer) {
        this.userRedirect = userRedirect;
        this.renderer = renderer;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // On true the method returns at once and writes no page, because the redirect check has
        // already acted on the response.
        if (userRedirect.redirectIfNotAllowed(new JavaxHttpRequestAdapter(req), new JavaxHttpResponseAdapter(resp))) {
            return;
        }
        // An empty map is passed, so the template gets no values from this servlet.
        renderer.render(getVelocityPath(), ImmutableMap.of(), resp.getWriter());
    }
}
