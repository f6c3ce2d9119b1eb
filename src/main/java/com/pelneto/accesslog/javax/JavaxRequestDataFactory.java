/*
 * Copies a servlet request into a RequestData snapshot, so later parsing, including on pool
 * threads, works from these copied values rather than from the request.
 */
package com.pelneto.accesslog.javax;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.javax.util.JavaxRequestUtils;
import com.google.common.collect.ImmutableListMultimap;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;

public class JavaxRequestDataFactory {
    private JavaxRequestDataFactory() {
    }

    public static RequestData create(HttpServletRequest httpRequest, UserKey userKey, @Nullable String body) {

        // "-" when no address can be extracted, as in JavaxIpResolver.
        String ipAddress = JavaxRequestUtils.extractIpAddress(httpRequest).orElse(JavaxIpResolver.DEFAULT_IP_VALUE);
        // Stamped when the snapshot is made, which in EventsFilter is after the chain returns
        // unless the request is preprocessed.
        DateTime time = DateTime.now();
        HttpMethod method = HttpMethod.fromString(httpRequest.getMethod());
        String uri = httpRequest.getRequestURI();
        String contextPath = httpRequest.getContextPath();
        // getPathInfo returns null when the URI has no extra path after the servlet mapping, hence
        // the Optional below; a null body becomes empty in the same way.
        String pathInfo = httpRequest.getPathInfo();
        ImmutableListMultimap<String, String> requestParameters = JavaxRequestUtils.createRequestParametersMultimap(httpRequest);
        ImmutableListMultimap<String, String> requestHeaders = JavaxRequestUtils.createRequestHeadersMultimap(httpRequest);

        return RequestData.create(userKey,
                ipAddress,
                time,
                method,
                uri,
                contextPath,
                Optional.ofNullable(pathInfo),
                Optional.ofNullable(body),
                requestParameters,
                requestHeaders);
    }
}
