/*
 * Static helpers that turn a javax HttpServletRequest into immutable header and parameter
 * multimaps and work out the client IP address. extractIpAddress reads forwarding headers only
 * when the direct peer is an internal proxy according to RequestUtils. It tries X-Forwarded-For
 * before X-Client-IP and otherwise uses the remote address.
 */
package com.pelneto.accesslog.javax.util;

import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.net.URI;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class JavaxRequestUtils {

    private static final FormattingLogger log = FormattingLogger.getLogger(JavaxRequestUtils.class);

    private JavaxRequestUtils() {
    }

    /**
     * Joins the path and query into one URI, so "/a" with query "b=1" gives "/a?b=1". URI.create
     * throws IllegalArgumentException on characters it rejects.
     */
    private static URI getUri(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder(request.getRequestURI());
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Names are lower-cased with Locale.ROOT, so lookups do not depend on the case the client sent
     * or on the default locale. A repeated header keeps every value in the order the container
     * returns them. A null enumeration of names or values adds nothing.
     */
    public static ImmutableListMultimap<String, String> createRequestHeadersMultimap(HttpServletRequest req) {
        ListMultimap<String, String> result = ArrayListMultimap.create();
        Enumeration<String> headerNames = req.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                Enumeration<String> headerValues = req.getHeaders(name);
                if (headerValues != null) {
                    while (headerValues.hasMoreElements()) {
                        result.put(name.toLowerCase(Locale.ROOT), headerValues.nextElement());
                    }
                }
            }
        }
        return ImmutableListMultimap.copyOf(result);
    }

    /**
     * Each parameter name maps to all of its values in array order. A null map gives an empty
     * multimap.
     */
    public static ImmutableListMultimap<String, String> createRequestParametersMultimap(HttpServletRequest req) {
        Map<String, String[]> parameterMap = req.getParameterMap();
        ListMultimap<String, String> result = ArrayListMultimap.create();
        if (parameterMap != null) {
            for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
                if (entry != null) {
                    for (String value : entry.getValue()) {
                        result.put(entry.getKey(), value);
                    }
                }
            }
        }
        return ImmutableListMultimap.copyOf(result);
    }

    /**
     * A null request gives empty. Otherwise the proxy header value is used, or else getRemoteAddr,
     * and the result is empty only if that is null too.
     */
    public static Optional<String> extractIpAddress(@Nullable HttpServletRequest httpRequest) {
        if (httpRequest == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(extractProxyIpAddress(httpRequest).orElse(httpRequest.getRemoteAddr()));
    }

    private static Optional<String> extractProxyIpAddress(HttpServletRequest httpRequest) {
        if (!RequestUtils.isInternalProxy(httpRequest.getRemoteAddr())) {
            return Optional.empty();
        }
        // X-Forwarded-For wins whenever it has a non-blank value, even if X-Client-IP is also
        // present.
        Optional<String> result = getClientIpHeaderValue("X-Forwarded-For", httpRequest);
        if (!result.isPresent()) {
            result = getClientIpHeaderValue("X-Client-IP", httpRequest);
        }
        return result;
    }

    private static Optional<String> getClientIpHeaderValue(String headerName, HttpServletRequest httpRequest) {
        Enumeration<String> requestHeaders = httpRequest.getHeaders(headerName);
        if (requestHeaders != null) {
            while (requestHeaders.hasMoreElements()) {
                String headerValue = requestHeaders.nextElement();
                if (!StringUtils.isBlank(headerValue)) {
                    return Optional.of("X-Forwarded-For".equals(headerName) && headerValue.contains(",") ?
                            RequestUtils.lastForwardedClient(headerValue) : headerValue);
                }
            }
        }
        return Optional.empty();
    }
}
