/*
 * Wraps the javax servlet request and response in the shared adapters and passes them to the
 * shared redirect executor, so javax servlets can run the same access check. The only state is the
 * executor given to the constructor.
 */
package com.pelneto.accesslog.javax.servlet;

import com.pelneto.accesslog.common.servlet.GlobalAccessServletRedirectExecutor;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;
import com.pelneto.accesslog.javax.rest.JavaxHttpResponseAdapter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GlobalAccessServletRedirect {

    private final GlobalAccessServletRedirectExecutor executor;

    public GlobalAccessServletRedirect(GlobalAccessServletRedirectExecutor executor) {
        this.executor = executor;
    }

    /**
     * Each call builds new adapters around req and resp and returns the executor's boolean
     * unchanged.
     */
    public boolean redirectIfNotAccessible(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        return executor.redirectIfNotAccessible(new JavaxHttpRequestAdapter(req), new JavaxHttpResponseAdapter(resp));
    }
}
