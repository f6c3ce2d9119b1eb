/*
 * Base servlet for the global status page. On GET it first asks UserRedirect whether the caller
 * must be redirected, and only if not does it render the subclass's Velocity template into the
 * response writer.
 */
package com.pelneto.accesslog.jakarta.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.jakarta.JakartaHttpRequestAdapter;
import com.pelneto.accesslog.jakarta.rest.JakartaHttpResponseAdapter;
import com.google.common.collect.ImmutableMap;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Renders the global status page for users who are allowed to see it
 */
public abstract class GlobalStatusServlet extends VelocityHttpServlet {
    private final UserRedirect userRedirect;
    private final TemplateRenderer renderer;

    public GlobalStatusServlet(UserRedirect userRedirect, TemplateRenderer renderer) {
        this.userRedirect = userRedirect;
        this.renderer = renderer;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A true result means the redirect has already been handled, so returning here keeps the
        // template from also being written to the same response.
        if (userRedirect.redirectIfNotAllowed(new JakartaHttpRequestAdapter(req), new JakartaHttpResponseAdapter(resp))) {
            return;
        }
        // The model map is empty, so the template receives no values from this code. Each subclass
        // chooses the template only through getVelocityPath.
        renderer.render(getVelocityPath(), ImmutableMap.of(), resp.getWriter());
    }
}
