/*
 * Implements ServletUtils for the Jakarta servlet API. Every method takes the request as a plain
 * Object and returns empty unless it is a jakarta HttpServletRequest. Otherwise each method reads
 * one value from it, and the IP lookup is delegated to JakartaRequestUtils.extractIpAddress, which
 * applies the internal-proxy header rules.
 */
package com.pelneto.accesslog.jakarta.util;

import com.pelneto.accesslog.common.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public class JakartaServletUtils implements ServletUtils {

    @Override
    public Optional<String> getRequestHeader(Object httpServletRequest, String header) {
        // The type-pattern check fails for null and for request objects from other servlet APIs,
        // so those callers get empty instead of a ClassCastException.
        if (!(httpServletRequest instanceof HttpServletRequest jakartaHttpServletRequest)) {
            return Optional.empty();
        }
        // A header that is not present comes back as null and so becomes empty.
        return Optional.ofNullable(jakartaHttpServletRequest.getHeader(header));
    }

    @Override
    public Optional<String> getRequestParameter(Object httpServletRequest, String parameter) {
        if (!(httpServletRequest instanceof HttpServletRequest jakartaHttpServletRequest)) {
            return Optional.empty();
        }
        // An absent parameter yields null, which becomes empty. For a multi-valued parameter,
        // getParameter returns only one value.
        return Optional.ofNullable(jakartaHttpServletRequest.getParameter(parameter));
    }

    @Override
    public Optional<String> extractIpAddressFromRequest(Object httpServletRequest) {
        if (!(httpServletRequest instanceof HttpServletRequest jakartaHttpServletRequest)) {
            return Optional.empty();
        }
        return JakartaRequestUtils.extractIpAddress(jakartaHttpServletRequest);
    }

    @Override
    public Optional<String> getRequestContextPath(Object httpServletRequest) {
        if (!(httpServletRequest instanceof HttpServletRequest jakartaHttpServletRequest)) {
            return Optional.empty();
        }
        // Unlike headers and parameters, the context path is wrapped with Optional.of, so this
        // result is present whenever the request type matches.
        return Optional.of(jakartaHttpServletRequest.getContextPath());
    }

    @Override
    public Optional<String> getRequestURI(Object httpServletRequest) {
        if (!(httpServletRequest instanceof HttpServletRequest jakartaHttpServletRequest)) {
            return Optional.empty();
        }
        return Optional.of(jakartaHttpServletRequest.getRequestURI());
    }
}
