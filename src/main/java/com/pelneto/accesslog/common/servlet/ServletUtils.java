/*
 * Reads headers, parameters, the client IP, the URI and the context path from a request given as a
 * plain Object, wrapping each result in an Optional.
 */
package com.pelneto.accesslog.common.servlet;

import java.util.Optional;

public interface ServletUtils {

    Optional<String> getRequestHeader(Object request, String header);

    Optional<String> getRequestParameter(Object request, String param);

    Optional<String> extractIpAddressFromRequest(Object request);

    Optional<String> getRequestURI(Object request);

    Optional<String> getRequestContextPath(Object request);
}
