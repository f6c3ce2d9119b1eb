/*
 * Base servlet for the status page, which renders a template that each subclass chooses through
 * getVelocityPath. doGet first lets UserRedirect answer the request. Only if it did not does doGet
 * render the template with an empty context into the response writer.
 */
package com.pelneto.accesslog.common.servlet;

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
        // The javax request and response are wrapped in adapters because UserRedirect works on its
        // own request and response types. A true result means a response was already sent, so
        // nothing more is written.
        if (userRedirect.redirectIfNotAllowed(new JavaxHttpRequestAdapter(req), new JavaxHttpResponseAdapter(resp))) {
            return;
        }
        renderer.render(getVelocityPath(), ImmutableMap.of(), resp.getWriter());
    }
}
