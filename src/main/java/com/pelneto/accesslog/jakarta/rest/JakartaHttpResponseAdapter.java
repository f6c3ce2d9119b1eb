/*
 * Lets shared code drive a jakarta HttpServletResponse through the GenericHttpResponse interface.
 * Each method passes its arguments unchanged to the wrapped response, so container errors, such as
 * IllegalStateException from sendError on a committed response, reach the caller as they are.
 */
package com.pelneto.accesslog.jakarta.rest;

import com.pelneto.accesslog.common.servlet.GenericHttpResponse;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Adapter implementation for the `jakarta` API.
 */
public class JakartaHttpResponseAdapter implements GenericHttpResponse {

    private final HttpServletResponse delegate;

    public JakartaHttpResponseAdapter(final HttpServletResponse response) {
        this.delegate = response;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return delegate.getWriter();
    }

    @Override
    public void sendError(final int code) throws IOException {
        delegate.sendError(code);
    }

    @Override
    public void sendError(final int code, final String message) throws IOException {
        delegate.sendError(code, message);
    }

    @Override
    public void setContentType(final String contentType) {
        delegate.setContentType(contentType);
    }

    @Override
    public void setHeader(final String name, final String value) {
        delegate.setHeader(name, value);
    }

    @Override
    public void sendRedirect(final String url) throws IOException {
        delegate.sendRedirect(url);
    }

    /**
     * Gives jakarta-specific callers the underlying response for anything GenericHttpResponse does
     * not cover.
     */
    public HttpServletResponse getDelegate() {
        return this.delegate;
    }
}
