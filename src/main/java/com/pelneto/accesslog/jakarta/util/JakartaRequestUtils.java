/*
 * Turns a Jakarta request into immutable multimaps of headers and parameters and works out the
 * client IP. The IP lookup chains three steps. extractIpAddress asks extractProxyIpAddress, which
 * only trusts forwarding headers when the direct peer is an internal proxy, and that in turn reads
 * each header through getClientIpHeaderValue. When no proxy value is found, the remote address is
 * used.
 */
package com.pelneto.accesslog.jakarta.util;

import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class JakartaRequestUtils {

    private static final FormattingLogger log = FormattingLogger.getLogger(JakartaRequestUtils.class);

    private JakartaRequestUtils() {
    }

    private static URI getUri(HttpServletRequest request) {
        final StringBuilder builder = new StringBuilder(request.getRequestURI());
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Null enumerations from the container are treated as no headers or no values, so the result
     * is empty rather than an exception.
     */
    public static ImmutableListMultimap<String, String> createRequestHeadersMultimap(HttpServletRequest req) {
        ListMultimap<String, String> result = ArrayListMultimap.create();
        final Enumeration<String> headerNames = req.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                final String name = headerNames.nextElement();
                final Enumeration<String> headerValues = req.getHeaders(name);
                if (headerValues != null) {
                    while (headerValues.hasMoreElements()) {
                        // Names are lower-cased with Locale.ROOT, so "Accept" and "accept" end up
                        // under one key "accept", with their values in the order they were read.
                        result.put(name.toLowerCase(Locale.ROOT), headerValues.nextElement());
                    }
                }
            }
        }
        return ImmutableListMultimap.copyOf(result);
    }

    /**
     * Each parameter key maps to all its values in array order. A missing parameter map gives an
     * empty multimap.
     */
    public static ImmutableListMultimap<String, String> createRequestParametersMultimap(HttpServletRequest req) {
        final Map<String, String[]> parameterMap = req.getParameterMap();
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
     * @param httpRequest the incoming request, may be null
     * @return IP address of client from the "X-Forwarded-For" or "X-Client-IP" header if present and
     * sent by an internal proxy, otherwise the remote address of the httpRequest
     */
    public static Optional<String> extractIpAddress(HttpServletRequest httpRequest) {
        if (httpRequest == null) {
            return Optional.empty();
        }
        // The proxy-supplied address takes precedence. If it is absent, the remote address is
        // used, and a null remote address also yields empty.
        return Optional.ofNullable(extractProxyIpAddress(httpRequest).orElse(httpRequest.getRemoteAddr()));
    }

    /**
     * @param httpRequest the incoming request
     * @return when the request comes from an internal proxy, the client in the "X-Forwarded-For" header if present
     * and not blank, otherwise the "X-Client-IP" header
     */
    private static Optional<String> extractProxyIpAddress(HttpServletRequest httpRequest) {
        // Forwarding headers are ignored unless the direct peer is an internal proxy, so clients
        // that connect directly cannot supply their own IP through headers.
        if (!RequestUtils.isInternalProxy(httpRequest.getRemoteAddr())) {
            return Optional.empty();
        }
        Optional<String> result = getClientIpHeaderValue("X-Forwarded-For", httpRequest);
        if (!result.isPresent()) {
            result = getClientIpHeaderValue("X-Client-IP", httpRequest);
        }
        return result;
    }

    /**
     * @param httpRequest the incoming request
     * @return first non-blank value of the passed header name, or empty
     */
    private static Optional<String> getClientIpHeaderValue(String headerName, HttpServletRequest httpRequest) {
        Enumeration<String> requestHeaders = httpRequest.getHeaders(headerName);
        if (requestHeaders != null) {
            while (requestHeaders.hasMoreElements()) {
                String headerValue = requestHeaders.nextElement();
                if (!StringUtils.isBlank(headerValue)) {
                    // Blank values are skipped and later values after the first non-blank one are
                    // ignored. Only an X-Forwarded-For value containing a comma is passed to
                    // RequestUtils.lastForwardedClient; X-Client-IP and single-entry values are
                    // returned as is.
                    return Optional.of(
                            "X-Forwarded-For".equals(headerName) && headerValue.contains(",") ? RequestUtils.lastForwardedClient(headerValue) : headerValue
                    );
                }
            }
        }
        return Optional.empty();
    }
}
