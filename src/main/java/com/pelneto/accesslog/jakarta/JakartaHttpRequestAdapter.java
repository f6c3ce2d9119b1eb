/*
 * Adapts a jakarta HttpServletRequest to GenericHttpRequest by holding it in one final field and
 * forwarding each interface method to the method of the same name, returning its result as is;
 * getDelegate hands the held request back to callers that need jakarta types.
 */
package com.pelneto.accesslog.jakarta;

import com.pelneto.accesslog.common.servlet.GenericHttpRequest;

import java.util.Enumeration;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Exposes a jakarta request through GenericHttpRequest so shared code can use it without jakarta
 * types; every call is delegated unchanged.
 */
public class JakartaHttpRequestAdapter implements GenericHttpRequest {

    /**
     * Assigned once and read by every accessor, so each value comes from the wrapped request at
     * call time rather than from a snapshot.
     */
    private final HttpServletRequest delegate;

    /**
     * No null check is made; a null request surfaces as a NullPointerException only at the first
     * forwarded call, while getDelegate still returns it.
     */
    public JakartaHttpRequestAdapter(HttpServletRequest request) {
        this.delegate = request;
    }

    @Override
    public String getRequestURI() {
        return delegate.getRequestURI();
    }

    @Override
    public String getQueryString() {
        return delegate.getQueryString();
    }

    @Override
    public StringBuffer getRequestURL() {
        return delegate.getRequestURL();
    }

    @Override
    public String getContextPath() {
        return delegate.getContextPath();
    }

    @Override
    public String getHeader(String name) {
        return delegate.getHeader(name);
    }

    @Override
    public String getParameter(String name) {
        return delegate.getParameter(name);
    }

    @Override
    public String getMethod() {
        return delegate.getMethod();
    }

    @Override
    public String getRemoteAddr() {
        return delegate.getRemoteAddr();
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // The map the wrapped request returns is passed back as is, with no copy made here.
        return delegate.getParameterMap();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return delegate.getHeaderNames();
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        return delegate.getHeaders(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        return delegate.getParameterValues(name);
    }

    @Override
    public String getPathInfo() {
        return delegate.getPathInfo();
    }

    /**
     * Lets jakarta-specific callers reach the wrapped request directly. May be null when the adapter
     * was built outside a request.
     */
    public HttpServletRequest getDelegate() {
        return delegate;
    }
}
