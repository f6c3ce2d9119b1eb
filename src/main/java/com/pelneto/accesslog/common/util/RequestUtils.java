/*
 * Static helpers that turn servlet request data into plain values: parameter and header multimaps,
 * URL-encoded text, sort parameters, values taken from a URI by a named regex group, and the
 * client IP address. The IP lookup runs extractIpAddress, then extractProxyIpAddress, then
 * getClientIpHeaderValue. Forwarding headers are read only when the direct peer passes
 * isInternalProxy. Otherwise the peer's own remote address is returned. The multimap builders
 * return immutable copies, and header names in them are lowercased. The logger is the only shared
 * state, and no call order is required.
 */
package com.pelneto.accesslog.common.util;

import com.pelneto.accesslog.common.data.SortKey;
import com.pelneto.accesslog.common.data.SortOrder;
import com.pelneto.accesslog.common.data.SortParam;
import com.pelneto.accesslog.common.data.SortParams;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.net.InetAddresses;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.tuckey.web.filters.urlrewrite.utils.URLEncoder;

public class RequestUtils {

    public static final String ID_PARAM = "id";
    public static final String ATTACHMENT_FILENAME = "filename";
    public static final String OBJECT_ID_PARAM = "objectId";
    public static final String OBJECT_KEY_PARAM = "objectKey";
    public static final String ASSET_COMMENT_CREATE_DATE_PARAM = "created";
    public static final String ISSUE_KEY_JSON_PARAM = "key";
    public static final String OBJECT_SCHEMA_KEY_PARAM = "objectSchemaKey";
    public static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For";
    public static final String X_CLIENT_IP = "X-Client-IP";
    public static final String PARAM_SORT_PARAMS = "sortParams";
    public static final String CREATED_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final FormattingLogger log = FormattingLogger.getLogger(RequestUtils.class);

    /**
     * An absent key gives an empty list instead of null, so callers can iterate the result without
     * a null check.
     */
    public static List<String> getMultimapValues(final ListMultimap<String, String> valuesMap, final String parameterName) {
        final List<String> values = valuesMap.get(parameterName);
        return (values != null) ? values : Collections.emptyList();
    }

    /**
     * Returns the first value in insertion order and ignores any further values for the same name.
     * A name with no values gives empty.
     */
    public static Optional<String> getMultimapValue(final ListMultimap<String, String> valuesMap, final String parameterName) {
        final List<String> values = getMultimapValues(valuesMap, parameterName);
        return !org.apache.commons.collections4.CollectionUtils.isEmpty(values) ? Optional.of(values.iterator().next()) : Optional.empty();
    }

    /**
     * Encodes the text as a URL path parameter in UTF-8. If the encoder throws, the error is
     * logged and the input is returned unchanged.
     */
    public static String encode(final String text) {
        String result = text;
        try {
            result = URLEncoder.encodePathParam(text, StandardCharsets.UTF_8.toString());
        } catch (final UnsupportedEncodingException e) {
            log.error("text: %s can't be encoded", text);
        }
        return result;
    }

    /**
     * URLDecoder also turns '+' into a space. A malformed percent escape makes it throw
     * IllegalArgumentException, which is not caught here. Only the checked encoding exception is
     * logged, and then the input comes back as is.
     */
    public static String decode(final String text) {
        String result = text;
        try {
            result = URLDecoder.decode(text, StandardCharsets.UTF_8.toString());
        } catch (final UnsupportedEncodingException e) {
            log.error("text: %s can't be decoded", text);
        }
        return result;
    }

    /**
     * Each string must be "KEY ORDER" separated by a single space, and both parts must match enum
     * constant names exactly. For example, "TIME ASC" gives SortParam(TIME, ASC). A string without
     * a space throws ArrayIndexOutOfBoundsException, and an unknown name throws
     * IllegalArgumentException. Null or empty input falls back to a single TIME DESC sort.
     */
    public static SortParams parseSortParams(final List<String> sortParamsStrings) {
        final SortParams sortParams;
        if (!org.apache.commons.collections4.CollectionUtils.isEmpty(sortParamsStrings)) {
            sortParams = new SortParams();
            for (final String sortParamString : sortParamsStrings) {
                // sortParamString has to be in following format: key sortOrder
                final String[] splitParamString = sortParamString.split(" ");
                final SortOrder order = SortOrder.valueOf(splitParamString[1]);
                sortParams.put(SortParam.create(SortKey.valueOf(splitParamString[0]), order));
            }
        } else {
            sortParams = new SortParams(SortParam.create(SortKey.TIME, SortOrder.DESC));
        }
        return sortParams;
    }

    /**
     * Returns the text of the named group from the first match of regexp anywhere in value. It is
     * empty when nothing matches.
     */
    public static Optional<String> parseUriParam(final String regexp, final String value, final String groupName) {
        return parseUriParam(regexp, value, groupName, uriParam -> uriParam);
    }

    /**
     * NumberUtils.toLong gives 0 for null or non-numeric text, and 0 is turned into null. So "42"
     * gives 42, while "0", "abc" and no match all give empty.
     */
    public static Optional<Long> parseUriParamLong(final String regexp, final String value, final String groupName) {
        return parseUriParam(regexp, value, groupName, valueToConvert -> {
            final long result = org.apache.commons.lang3.math.NumberUtils.toLong(valueToConvert);
            return (result != 0) ? Long.valueOf(result) : null;
        });
    }

    /**
     * A null request gives empty. Otherwise the client address from a forwarding header is
     * preferred, with the direct peer address as the fallback. The result is empty only when both
     * are absent.
     */
    public static Optional<String> extractIpAddress(@Nullable final GenericHttpRequest httpRequest) {
        if (httpRequest == null) {
            return Optional.empty();
        } else {
            final Optional<String> ipAddress = extractProxyIpAddress(httpRequest);
            return Optional.ofNullable(ipAddress.orElse(httpRequest.getRemoteAddr()));
        }
    }

    /**
     * X-Client-IP is checked only when X-Forwarded-For has no non-blank value.
     */
    private static Optional<String> extractProxyIpAddress(final GenericHttpRequest httpRequest) {
        if (!isInternalProxy(httpRequest.getRemoteAddr())) {
            return Optional.empty();
        }
        Optional<String> result = getClientIpHeaderValue(X_FORWARDED_FOR_HEADER, httpRequest);
        if (!result.isPresent()) {
            result = getClientIpHeaderValue(X_CLIENT_IP, httpRequest);
        }
        return result;
    }

    /**
     * Takes the first non-blank value among repeated headers of this name. Only an X-Forwarded-For
     * value that contains a comma goes through lastForwardedClient. Every other value, including
     * any X-Client-IP value, is returned whole and untrimmed.
     */
    private static Optional<String> getClientIpHeaderValue(final String headerName, final GenericHttpRequest httpRequest) {
        final Enumeration<String> requestHeaders = httpRequest.getHeaders(headerName);
        if (requestHeaders != null) {
            while (requestHeaders.hasMoreElements()) {
                final String headerValue = requestHeaders.nextElement();
                if (!StringUtils.isBlank(headerValue)) {
                    return Optional.of(X_FORWARDED_FOR_HEADER.equals(headerName) && headerValue.contains(",")
                        ? lastForwardedClient(headerValue)
                        : headerValue);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Forwarding headers are believed only from a proxy on this host or the local network, since
     * any client can send them.
     */
    public static boolean isInternalProxy(@Nullable final String address) {
        // Null input and text that is not an IP literal, such as a host name, are rejected first,
        // because InetAddresses.forString throws on anything else and does no DNS lookup.
        if (address == null || !InetAddresses.isInetAddress(address)) {
            return false;
        }
        final InetAddress inetAddress = InetAddresses.forString(address);
        // For IPv4, site-local means 10.x, 172.16–31.x and 192.168.x, and link-local means
        // 169.254.x.
        return inetAddress.isLoopbackAddress() || inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress();
    }

    /**
     * Each proxy appends the address it got the request from, so the client is the last address
     * that is not an internal proxy: "10.9.9.9, 203.0.113.7, 10.0.0.3" gives "203.0.113.7".
     */
    public static String lastForwardedClient(final String forwardedFor) {
        final String[] addresses = forwardedFor.split(",");
        int i = addresses.length - 1;
        while (i > 0 && isInternalProxy(addresses[i].trim())) {
            i--;
        }
        return addresses[i].trim();
    }

    /**
     * Flattens the servlet parameter map into a multimap and keeps each parameter's values in
     * array order. A null map or a null entry contributes nothing.
     */
    public static ImmutableListMultimap<String, String> createRequestParametersMultimap(final GenericHttpRequest req) {
        final Map<String, String[]> parameterMap = req.getParameterMap();

        final ListMultimap<String, String> result = ArrayListMultimap.create();

        if (parameterMap != null) {
            for (final Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
                if (entry != null) {
                    for (final String value : entry.getValue()) {
                        result.put(entry.getKey(), value);
                    }
                }
            }
        }

        return ImmutableListMultimap.copyOf(result);
    }

    /**
     * Names are lowercased with Locale.ROOT so the result is the same in every default locale, and
     * lookups must therefore use lowercase names. Repeated headers, even when they differ only in
     * case, are merged under one key in the order they arrive.
     */
    public static ImmutableListMultimap<String, String> createRequestHeadersMultimap(final GenericHttpRequest req) {
        final ListMultimap<String, String> result = ArrayListMultimap.create();

        final Enumeration<String> headerNames = req.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                final String name = headerNames.nextElement();
                final Enumeration<String> headerValues = req.getHeaders(name);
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
     * The regex is compiled on every call. The converter runs even when nothing matched and then
     * receives null, so it must accept null. A null from the converter becomes empty.
     */
    private static <T> Optional<T> parseUriParam(
        final String regexp,
        final String value,
        final String groupName,
        final Function<String, T> typeConverter) {
        final Matcher matcher = Pattern.compile(regexp).matcher(value);
        return Optional.ofNullable(typeConverter.apply(matcher.find() ? matcher.group(groupName) : null));
    }
}
