/*
 * Builds the response header multimap recorded for a request. It starts from the headers captured
 * by StatusExposingServletResponse. It adds an X-AUSERNAME value when the request URI matches one
 * of the Confluence URL patterns that need it and an inner response carries that header. The
 * private lookup first filters by URL and then walks down the chain of wrapped responses. The
 * public method rebuilds the immutable multimap only when the lookup finds a value.
 */
package com.pelneto.accesslog.javax.util;

import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.javax.StatusExposingServletResponse;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Optional;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class JavaxRecordParserUtils {

    private static final String XAUSERNAME_HEADER_NAME = "X-AUSERNAME";

    /**
     * When no username is found, the captured multimap is returned as is. Otherwise a copy with
     * one more value under X-AUSERNAME is returned, and any value getAllHeaders already had under
     * that key stays beside the new one.
     */
    public static ImmutableListMultimap<String, String> createResponseHeadersForEventsFilterResponse(
            HttpServletRequest httpServletRequest,
            StatusExposingServletResponse statusExposingServletResponse) {

        ImmutableListMultimap<String, String> responseHeaders = statusExposingServletResponse.getAllHeaders();

        Optional<String> userNameHeaderValueForDoAuthenticateAction =
                getUserNameHeaderValueForDoAuthenticateActionRecordParserInConfluence(
                        httpServletRequest, statusExposingServletResponse);
        if (userNameHeaderValueForDoAuthenticateAction.isPresent()) {
            // ImmutableListMultimap cannot be changed, so the headers are copied into a mutable
            // multimap, extended there, and copied back.
            ListMultimap<String, String> headersTemp = ArrayListMultimap.create(responseHeaders);
            headersTemp.put(XAUSERNAME_HEADER_NAME, userNameHeaderValueForDoAuthenticateAction.get());
            responseHeaders = ImmutableListMultimap.copyOf(headersTemp);
        }

        return responseHeaders;
    }

    private static Optional<String> getUserNameHeaderValueForDoAuthenticateActionRecordParserInConfluence(
            HttpServletRequest httpRequest,
            HttpServletResponseWrapper response) {

        if (!isRequestRelatedToUrlsForWhatXausernameHeaderNeededInParser(httpRequest)) {
            return Optional.empty();
        }

        // The search starts one level inside the given wrapper, at the response it wraps.
        ServletResponse innerServletResponseTemp = response.getResponse();

        // Each pass looks at one layer. The first layer whose header names contain X-AUSERNAME
        // supplies the value. A wrapper hands the search to the response inside it, and a plain
        // response ends the search with no result.
        do {
            if (innerServletResponseTemp instanceof HttpServletResponse) {
                HttpServletResponse httpServletResponseTemp =
                        (HttpServletResponse) innerServletResponseTemp;

                // The names are checked before getHeader, so a layer without the header sends the
                // search deeper instead of ending it with an empty result.
                if (httpServletResponseTemp.getHeaderNames()
                        .contains(XAUSERNAME_HEADER_NAME)) {
                    // If the header name is listed but its value is null, the result is empty and
                    // no deeper layer is tried.
                    return Optional.ofNullable(httpServletResponseTemp.getHeader(XAUSERNAME_HEADER_NAME));
                }

                if (httpServletResponseTemp instanceof HttpServletResponseWrapper) {
                    HttpServletResponseWrapper httpServletResponseWrapperTemp =
                            (HttpServletResponseWrapper) httpServletResponseTemp;
                    innerServletResponseTemp = httpServletResponseWrapperTemp.getResponse();
                } else {
                    innerServletResponseTemp = null;
                }
            }
        } while (innerServletResponseTemp != null);

        return Optional.empty();
    }

    /**
     * Patterns are regular expressions matched against the whole decoded URI, each prefixed with
     * the context path (null counts as empty). For example, with context path "/wiki" and a
     * pattern "/x.*", the URI "/wiki/x1" matches.
     */
    private static boolean isRequestRelatedToUrlsForWhatXausernameHeaderNeededInParser(
            HttpServletRequest httpRequest) {

        return RecordParserUtils.CONFLUENCE_XAUSERNAME_HEADER_NEEDED_IN_PARSER_URLS
                .stream()
                .anyMatch(regexp -> RequestUtils.decode(httpRequest.getRequestURI())
                        .matches(Strings.nullToEmpty(httpRequest.getContextPath()).concat(regexp)));
    }

    private JavaxRecordParserUtils() {
    }
}
