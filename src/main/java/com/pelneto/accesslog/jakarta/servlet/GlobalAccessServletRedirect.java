package com.pelneto.accesslog.jakarta.servlet;

import com.pelneto.accesslog.common.servlet.GlobalAccessServletRedirectExecutor;
import com.pelneto.accesslog.jakarta.JakartaHttpRequestAdapter;
import com.pelneto.accesslog.jakarta.rest.JakartaHttpResponseAdapter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Ensures that the user is allowed to see this page, redirecting them if not.
 */
public class GlobalAccessServletRedirect {
    private final GlobalAccessServletRedirectExecutor executor;

    public GlobalAccessServletRedirect(GlobalAccessServletRedirectExecutor executor) {
        this.executor = executor;
    }

    /**
     * Redirect the user if the page is not accessible to them
     *
     * @return true if the response was redirected
     */
    public boolean redirectIfNotAccessible(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        return executor.redirectIfNotAccessible(new JakartaHttpRequestAdapter(req), new JakartaHttpResponseAdapter(resp));
    }
}
