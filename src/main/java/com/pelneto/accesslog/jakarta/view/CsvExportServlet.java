/*
 * Serves a GET endpoint by wrapping the Jakarta request and response in adapters and passing them
 * to a CsvExportServletExecutor, so the servlet itself holds no export logic.
 */
package com.pelneto.accesslog.jakarta.view;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.servlet.CsvExportServletExecutor;
import com.pelneto.accesslog.jakarta.JakartaHttpRequestAdapter;
import com.pelneto.accesslog.jakarta.rest.JakartaHttpResponseAdapter;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Jakarta servlet that hands its requests to CsvExportServletExecutor.
 */
@AdminOnly
public class CsvExportServlet extends HttpServlet {

    private final CsvExportServletExecutor executor;

    /**
     * The executor comes in through the constructor and is kept in a final field, so one instance
     * handles every request this servlet receives.
     */
    public CsvExportServlet(CsvExportServletExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only GET is overridden, so other HTTP methods get HttpServlet's default handling.
        executor.doGet(new JakartaHttpRequestAdapter(req), new JakartaHttpResponseAdapter(resp));
    }
}
