/*
 * Resolves the client IP, either for the current request held by SAL's HttpContext or for a given
 * request adapter. It falls back to "-" when no address is found.
 */
package com.pelneto.accesslog.jakarta;

import com.atlassian.sal.api.web.context.HttpContext;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.servlet.IpResolver;
import com.pelneto.accesslog.jakarta.util.JakartaRequestUtils;

import jakarta.servlet.http.HttpServletRequest;

public class JakartaIpResolver implements IpResolver {
    /**
     * The same fallback is used by JakartaRequestDataFactory, so records and lookups agree on the
     * empty value.
     */
    public static final String DEFAULT_IP_VALUE = "-";

    private final HttpContext httpContext;

    public JakartaIpResolver(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    @Override
    public GenericHttpRequest getCurrentRequest() {
        return new JakartaHttpRequestAdapter(httpContext.getRequest());
    }

    @Override
    public String getCurrentIp() {
        HttpServletRequest request = httpContext.getRequest();
        return JakartaRequestUtils.extractIpAddress(request).orElse(DEFAULT_IP_VALUE);
    }

    @Override
    public String extractIpAddress(final GenericHttpRequest request) {
        // Any other GenericHttpRequest implementation gets "-" instead of an exception.
        if (!(request instanceof JakartaHttpRequestAdapter)) {
            return DEFAULT_IP_VALUE;
        }
        JakartaHttpRequestAdapter jakartaHttpRequest = (JakartaHttpRequestAdapter) request;
        return JakartaRequestUtils.extractIpAddress(jakartaHttpRequest.getDelegate()).orElse(DEFAULT_IP_VALUE);
    }
}
