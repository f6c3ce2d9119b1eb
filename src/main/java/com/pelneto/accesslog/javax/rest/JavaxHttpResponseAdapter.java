/*
 * Lets shared code written against GenericHttpResponse drive a javax HttpServletResponse by
 * forwarding each interface call unchanged to the wrapped response. getDelegate exposes that
 * response to callers that need servlet methods outside the interface.
 */
package com.pelneto.accesslog.javax.rest;

import com.pelneto.accesslog.common.servlet.GenericHttpResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class JavaxHttpResponseAdapter implements GenericHttpResponse {

    private final HttpServletResponse delegate;

    public JavaxHttpResponseAdapter(HttpServletResponse response) {
        this.delegate = response;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return delegate.getWriter();
    }

    @Override
    public void sendError(int code) throws IOException {
        delegate.sendError(code);
    }

    @Override
    public void sendError(int code, String message) throws IOException {
        delegate.sendError(code, message);
    }

    @Override
    public void setContentType(String contentType) {
        delegate.setContentType(contentType);
    }

    @Override
    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    @Override
    public void sendRedirect(String url) throws IOException {
        delegate.sendRedirect(url);
    }

    /**
     * Returns the same response given to the constructor, so changes through it and through this
     * adapter affect one object.
     */
    public HttpServletResponse getDelegate() {
        return delegate;
    }
}
