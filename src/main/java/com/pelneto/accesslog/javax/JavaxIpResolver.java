/*
 * Resolves the client IP either for the request held in the current HttpContext or for a given
 * request adapter, leaving extraction to JavaxRequestUtils.
 */
package com.pelneto.accesslog.javax;

import com.atlassian.sal.api.web.context.HttpContext;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.servlet.IpResolver;
import com.pelneto.accesslog.javax.util.JavaxRequestUtils;

import javax.servlet.http.HttpServletRequest;

public class JavaxIpResolver implements IpResolver {

    public static final String DEFAULT_IP_VALUE = "-";

    private final HttpContext httpContext;

    public JavaxIpResolver(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    @Override
    public GenericHttpRequest getCurrentRequest() {
        // Wraps whatever request the HttpContext currently holds.
        return new JavaxHttpRequestAdapter(httpContext.getRequest());
    }

    @Override
    public String getCurrentIp() {
        HttpServletRequest request = httpContext.getRequest();
        // Returns null when no address can be extracted, unlike extractIpAddress, which falls back
        // to "-".
        return JavaxRequestUtils.extractIpAddress(request).orElse(null);
    }

    @Override
    public String extractIpAddress(GenericHttpRequest request) {
        // Any other adapter type gets "-" without inspection, since only this adapter exposes the
        // underlying servlet request.
        if (!(request instanceof JavaxHttpRequestAdapter)) {
            return DEFAULT_IP_VALUE;
        }

        JavaxHttpRequestAdapter javaxHttpRequest = (JavaxHttpRequestAdapter) request;
        return JavaxRequestUtils.extractIpAddress(javaxHttpRequest.getDelegate()).orElse(DEFAULT_IP_VALUE);
    }
}
