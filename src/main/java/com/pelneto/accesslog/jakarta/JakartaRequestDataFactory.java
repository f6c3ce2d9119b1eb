/*
 * Turns a servlet request, a user key and an optional already-read body into an immutable
 * RequestData snapshot. It captures IP, time, method, URI, context path, path info, parameters and
 * headers. EventsFilter calls it before handing work to its pool, so later processing never
 * touches the live request.
 */
package com.pelneto.accesslog.jakarta;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.jakarta.util.JakartaRequestUtils;
import com.google.common.collect.ImmutableListMultimap;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Factory to create {@link RequestData} from {@link jakarta.servlet.http.HttpServletRequest}
 *
 */
public class JakartaRequestDataFactory {

    private JakartaRequestDataFactory() {
    }

    public static RequestData create(HttpServletRequest httpRequest, UserKey userKey, @Nullable String body) {
        // Falls back to "-" when no address is found, as JakartaIpResolver does.
        String ipAddress = JakartaRequestUtils.extractIpAddress(httpRequest).orElse(JakartaIpResolver.DEFAULT_IP_VALUE);
        // The timestamp is taken when create runs. In EventsFilter that is after the chain
        // completes, except for preprocessed requests, which are stamped before it.
        DateTime time = DateTime.now();
        final HttpMethod method = HttpMethod.fromString(httpRequest.getMethod());
        final String uri = httpRequest.getRequestURI();
        final String contextPath = httpRequest.getContextPath();
        // getPathInfo may return null under the servlet API, so it is wrapped in Optional below,
        // as is a null body.
        final String pathInfo = httpRequest.getPathInfo();
        final ImmutableListMultimap<String, String> requestParameters =
                JakartaRequestUtils.createRequestParametersMultimap(httpRequest);
        ImmutableListMultimap<String, String> requestHeaders =
                JakartaRequestUtils.createRequestHeadersMultimap(httpRequest);

        return RequestData.create(
                userKey,
                ipAddress,
                time,
                method,
                uri,
                contextPath,
                Optional.ofNullable(pathInfo),
                Optional.ofNullable(body),
                requestParameters,
                requestHeaders
        );
    }
}
