/*
 * Captures an immutable snapshot of one HTTP request: user, client IP, method, URI, context path,
 * path info, body, parameters and headers, plus a timestamp. The request-based create pulls each
 * value from the servlet wrapper and delegates to the all-fields create, which builds the
 * AutoValue-generated class. The lookup helpers read values back from the parameter and header
 * multimaps through RequestUtils.
 */
package com.pelneto.accesslog.common;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableListMultimap;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

@AutoValue
public abstract class RequestData {
  public abstract @Nullable UserKey getUserKey();

  public abstract String getIpAddress();

  /**
   * Set to DateTime.now() when built from a servlet request, so it marks capture time in the JVM
   * default zone.
   */
  public abstract DateTime getTime();

  public abstract HttpMethod getMethod();

  public abstract String getUri();

  public abstract String getContextPath();

  public abstract Optional<String> getPathInfo();

  public abstract Optional<String> getBody();

  public abstract ImmutableListMultimap<String, String> getRequestParameters();

  public abstract ImmutableListMultimap<String, String> getRequestHeaders();

  public Optional<String> getRequestParameterValue(String parameterName) {
    return RequestUtils.getMultimapValue(getRequestParameters(), parameterName);
  }

  public List<String> getRequestParameterValues(String parameterName) {
    return RequestUtils.getMultimapValues(getRequestParameters(), parameterName);
  }

  /**
   * Splits each value on commas and flattens the pieces, e.g. ["a,b", "c"] gives [a, b, c]. A null
   * value becomes "" and yields one empty string, and split drops trailing empty pieces, so "a,"
   * gives just [a].
   */
  public List<String> getRequestParameterValuesSeparatedByComma(String parameterName) {
    return RequestUtils.getMultimapValues(getRequestParameters(), parameterName)
      .stream()
      .flatMap(field -> Stream.of(Strings.nullToEmpty(field).split(",")))
      .collect(Collectors.toList());
  }

  public Optional<String> getRequestHeaderValue(String headerName) {
    return RequestUtils.getMultimapValue(getRequestHeaders(), headerName);
  }

  public List<String> getRequestHeaderValues(String headerName) {
    return RequestUtils.getMultimapValues(getRequestHeaders(), headerName);
  }

  public static RequestData create(
    GenericHttpRequest httpRequest, UserKey userKey, @Nullable String body) {
    // Falls back to a fixed placeholder when no address can be extracted, keeping ipAddress
    // non-null.
    String ipAddress = RequestUtils.extractIpAddress(httpRequest).orElse(RecordParserUtils.UNKNOWN_IP_ADDRESS);
    DateTime time = DateTime.now();
    HttpMethod method = HttpMethod.fromString(httpRequest.getMethod());
    String uri = httpRequest.getRequestURI();
    String contextPath = httpRequest.getContextPath();
    // May be null; it is wrapped in Optional below because AutoValue would reject a null here.
    String pathInfo = httpRequest.getPathInfo();
    ImmutableListMultimap<String, String> requestParameters =
            RequestUtils.createRequestParametersMultimap(httpRequest);
    ImmutableListMultimap<String, String> requestHeaders =
            RequestUtils.createRequestHeadersMultimap(httpRequest);

    return create(
            userKey,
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

  public static RequestData create(
    UserKey userKey,
    String ipAddress,
    DateTime time,
    HttpMethod method,
    String uri,
    String contextPath,
    Optional<String> pathInfo,
    Optional<String> body,
    ImmutableListMultimap<String, String> requestParameters,
    ImmutableListMultimap<String, String> requestHeaders) {
    return new AutoValue_RequestData(
      userKey,
      ipAddress,
      time,
      method,
      uri,
      contextPath,
      pathInfo,
      body,
      requestParameters,
      requestHeaders);
  }
}
