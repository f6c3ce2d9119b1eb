/*
 * Builds the response-header multimap recorded for a request. It starts from the headers captured
 * by StatusExposingServletResponse. For Confluence URLs listed in RecordParserUtils, it also
 * copies an X-AUSERNAME header found on a response nested inside that wrapper. The URL check runs
 * first and gates the search down the wrapper chain.
 */
package com.pelneto.accesslog.jakarta.util;

import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.jakarta.StatusExposingServletResponse;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.util.Optional;

public final class JakartaRecordParserUtils {

    private JakartaRecordParserUtils() {
    }

    public static ImmutableListMultimap<String, String> createResponseHeadersForEventsFilterResponse(
        HttpServletRequest httpServletRequest,
        StatusExposingServletResponse statusExposingServletResponse
    ) {
        // These are the captured headers, returned unchanged whenever the URL does not match or no
        // inner response carries X-AUSERNAME.
        ImmutableListMultimap<String, String> responseHeaders = statusExposingServletResponse.getAllHeaders();
        Optional<String> userNameHeaderValueForDoAuthenticateAction =
                getUserNameHeaderValueForDoAuthenticateActionRecordParserInConfluence(httpServletRequest, statusExposingServletResponse);
        if (userNameHeaderValueForDoAuthenticateAction.isPresent()) {
            // An immutable multimap cannot be changed, so it is copied into a mutable one. put
            // appends rather than replaces, so an X-AUSERNAME value already in the captured
            // headers is kept alongside the new one.
            ListMultimap<String, String> headersTemp = ArrayListMultimap.create(responseHeaders);
            headersTemp.put("X-AUSERNAME",
                    userNameHeaderValueForDoAuthenticateAction.get());
            responseHeaders = ImmutableListMultimap.copyOf(headersTemp);
        }
        return responseHeaders;
    }

    private static Optional<String> getUserNameHeaderValueForDoAuthenticateActionRecordParserInConfluence(
        HttpServletRequest httpRequest,
        HttpServletResponseWrapper response
    ) {
        // Non-matching URLs skip the whole wrapper walk.
        if (!isRequestRelatedToUrlsForWhatXausernameHeaderNeededInParser(httpRequest)) {
            return Optional.empty();
        }

        // the response may be wrapped several times, so unwrap level by level until the header is found
        ServletResponse innerServletResponseTemp = response.getResponse();
        // The search starts at the response this wrapper wraps, not at the wrapper itself, and
        // goes one wrapping level deeper on each pass. The first level that has the header wins.
        do {
            if (innerServletResponseTemp instanceof HttpServletResponse httpServletResponseTemp) {
                if (httpServletResponseTemp.getHeaderNames().contains(
                    "X-AUSERNAME"
                )) {
                    // ofNullable turns a null header value into empty rather than throwing.
                    return Optional.ofNullable(httpServletResponseTemp.getHeader(
                        "X-AUSERNAME"
                    ));
                } else if (httpServletResponseTemp instanceof HttpServletResponseWrapper httpServletResponseWrapperTemp) {
                    innerServletResponseTemp = httpServletResponseWrapperTemp.getResponse();
                } else {
                    // A plain response that is not a wrapper ends the chain, so setting null ends
                    // the loop and leads to the empty result.
                    innerServletResponseTemp = null;
                }

            }
        } while (innerServletResponseTemp != null);
        return Optional.empty();
    }

    private static boolean isRequestRelatedToUrlsForWhatXausernameHeaderNeededInParser(HttpServletRequest httpRequest) {
        // The URI is decoded first. It must then match, as a whole, the context path followed by
        // one listed regex, because String.matches is a full match. For example, context path
        // "/wiki" and pattern "/x" form "/wiki/x". A null context path is treated as empty.
        return RecordParserUtils.CONFLUENCE_XAUSERNAME_HEADER_NEEDED_IN_PARSER_URLS.stream()
                .anyMatch(regexp -> RequestUtils.decode(httpRequest.getRequestURI()).matches(
                    Strings.nullToEmpty(httpRequest.getContextPath()).concat(regexp)
                ));
    }

}
