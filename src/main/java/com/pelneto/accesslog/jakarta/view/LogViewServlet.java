/*
 * Serves a GET endpoint by wrapping the Jakarta request and response in adapters and handing them
 * to a LogViewServletExecutor, so the servlet holds no view logic itself.
 */
package com.pelneto.accesslog.jakarta.view;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.servlet.LogViewServletExecutor;
import com.pelneto.accesslog.jakarta.JakartaHttpRequestAdapter;
import com.pelneto.accesslog.jakarta.rest.JakartaHttpResponseAdapter;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Jakarta servlet that hands its requests to LogViewServletExecutor.
 */
@AdminOnly
public class LogViewServlet extends HttpServlet {

    private final LogViewServletExecutor executor;

    /**
     * The executor comes in through the constructor and is kept in a final field, so one instance
     * handles every request this servlet receives.
     */
    public LogViewServlet(LogViewServletExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only GET is overridden, so other HTTP methods get HttpServlet's default handling.
        executor.doGet(new JakartaHttpRequestAdapter(req), new JakartaHttpResponseAdapter(resp));
    }
}
