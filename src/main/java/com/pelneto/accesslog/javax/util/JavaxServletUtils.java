/*
 * Implements ServletUtils for javax requests. Each method takes an untyped request object and
 * returns empty unless it is a javax HttpServletRequest. Otherwise it reads a header, parameter,
 * client IP, context path or URI from it, which keeps javax types out of the interface's
 * signatures.
 */
package com.pelneto.accesslog.javax.util;

import com.pelneto.accesslog.common.servlet.ServletUtils;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class JavaxServletUtils implements ServletUtils {

    @Override
    public Optional<String> getRequestHeader(Object httpServletRequest, String header) {
        // instanceof is false for null, so a null argument also gives empty and does not throw.
        if (!(httpServletRequest instanceof HttpServletRequest)) {
            return Optional.empty();
        }
        HttpServletRequest javaxHttpServletRequest = (HttpServletRequest) httpServletRequest;
        // An absent header gives empty. For a repeated header the servlet API's getHeader returns
        // the first value.
        return Optional.ofNullable(javaxHttpServletRequest.getHeader(header));
    }

    @Override
    public Optional<String> getRequestParameter(Object httpServletRequest, String parameter) {
        if (!(httpServletRequest instanceof HttpServletRequest)) {
            return Optional.empty();
        }
        HttpServletRequest javaxHttpServletRequest = (HttpServletRequest) httpServletRequest;
        // An absent parameter gives empty. A repeated parameter yields the first value that
        // getParameter returns.
        return Optional.ofNullable(javaxHttpServletRequest.getParameter(parameter));
    }

    @Override
    public Optional<String> extractIpAddressFromRequest(Object httpServletRequest) {
        if (!(httpServletRequest instanceof HttpServletRequest)) {
            return Optional.empty();
        }
        HttpServletRequest javaxHttpServletRequest = (HttpServletRequest) httpServletRequest;
        // Uses the proxy-aware lookup, which trusts forwarding headers only from internal proxies.
        return JavaxRequestUtils.extractIpAddress(javaxHttpServletRequest);
    }

    @Override
    public Optional<String> getRequestContextPath(Object httpServletRequest) {
        if (!(httpServletRequest instanceof HttpServletRequest)) {
            return Optional.empty();
        }
        HttpServletRequest javaxHttpServletRequest = (HttpServletRequest) httpServletRequest;
        // Optional.of is used rather than ofNullable, so a null context path from the container
        // would throw NullPointerException instead of giving empty.
        return Optional.of(javaxHttpServletRequest.getContextPath());
    }

    @Override
    public Optional<String> getRequestURI(Object httpServletRequest) {
        if (!(httpServletRequest instanceof HttpServletRequest)) {
            return Optional.empty();
        }
        HttpServletRequest javaxHttpServletRequest = (HttpServletRequest) httpServletRequest;
        // Like the context path, a null URI here would throw NullPointerException rather than give
        // empty.
        return Optional.of(javaxHttpServletRequest.getRequestURI());
    }
}
