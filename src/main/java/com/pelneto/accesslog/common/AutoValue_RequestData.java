/*
 * Concrete immutable value for one captured HTTP request: user key, client address, time, method,
 * URI, context path, optional path info and body, and the parameter and header multimaps. Only
 * userKey may be null. A null in any other argument makes the constructor throw
 * NullPointerException naming it, so absent path info or body must be passed as Optional.empty(),
 * not null. equals and hashCode cover all ten fields.
 */
package com.pelneto.accesslog.common;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.google.common.collect.ImmutableListMultimap;

import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_RequestData extends RequestData {

  private final UserKey userKey;

  private final String ipAddress;

  private final DateTime time;

  private final HttpMethod method;

  private final String uri;

  private final String contextPath;

  private final Optional<String> pathInfo;

  private final Optional<String> body;

  /**
   * A list multimap keeps every value for a name in order, so a repeated parameter or header keeps
   * all its values instead of collapsing to one.
   */
  private final ImmutableListMultimap<String, String> requestParameters;

  private final ImmutableListMultimap<String, String> requestHeaders;

  AutoValue_RequestData(
      @Nullable UserKey userKey,
      String ipAddress,
      DateTime time,
      HttpMethod method,
      String uri,
      String contextPath,
      Optional<String> pathInfo,
      Optional<String> body,
      ImmutableListMultimap<String, String> requestParameters,
      ImmutableListMultimap<String, String> requestHeaders) {
    // Stored without a check, so a request with no user key is still representable and
    // equals/hashCode must handle null here.
    this.userKey = userKey;
    if (ipAddress == null) {
      throw new NullPointerException("Null ipAddress");
    }
    this.ipAddress = ipAddress;
    if (time == null) {
      throw new NullPointerException("Null time");
    }
    this.time = time;
    if (method == null) {
      throw new NullPointerException("Null method");
    }
    this.method = method;
    if (uri == null) {
      throw new NullPointerException("Null uri");
    }
    this.uri = uri;
    if (contextPath == null) {
      throw new NullPointerException("Null contextPath");
    }
    this.contextPath = contextPath;
    if (pathInfo == null) {
      throw new NullPointerException("Null pathInfo");
    }
    this.pathInfo = pathInfo;
    if (body == null) {
      throw new NullPointerException("Null body");
    }
    this.body = body;
    if (requestParameters == null) {
      throw new NullPointerException("Null requestParameters");
    }
    this.requestParameters = requestParameters;
    if (requestHeaders == null) {
      throw new NullPointerException("Null requestHeaders");
    }
    this.requestHeaders = requestHeaders;
  }

  @Nullable
  @Override
  public UserKey getUserKey() {
    return userKey;
  }

  @Override
  public String getIpAddress() {
    return ipAddress;
  }

  @Override
  public DateTime getTime() {
    return time;
  }

  @Override
  public HttpMethod getMethod() {
    return method;
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public String getContextPath() {
    return contextPath;
  }

  @Override
  public Optional<String> getPathInfo() {
    return pathInfo;
  }

  @Override
  public Optional<String> getBody() {
    return body;
  }

  @Override
  public ImmutableListMultimap<String, String> getRequestParameters() {
    return requestParameters;
  }

  @Override
  public ImmutableListMultimap<String, String> getRequestHeaders() {
    return requestHeaders;
  }

  @Override
  public String toString() {
    // Optionals print as Optional[value] or Optional.empty, and the full body, parameters and
    // headers are included, so the text can be long.
    return "RequestData{"
         + "userKey=" + userKey + ", "
         + "ipAddress=" + ipAddress + ", "
         + "time=" + time + ", "
         + "method=" + method + ", "
         + "uri=" + uri + ", "
         + "contextPath=" + contextPath + ", "
         + "pathInfo=" + pathInfo + ", "
         + "body=" + body + ", "
         + "requestParameters=" + requestParameters + ", "
         + "requestHeaders=" + requestHeaders
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any RequestData through its getters. With Optional equality, two empty
    // bodies are equal, and two present bodies are equal only when their strings match.
    if (o instanceof RequestData) {
      RequestData that = (RequestData) o;
      return ((this.userKey == null) ? (that.getUserKey() == null) : this.userKey.equals(that.getUserKey()))
           && (this.ipAddress.equals(that.getIpAddress()))
           && (this.time.equals(that.getTime()))
           && (this.method.equals(that.getMethod()))
           && (this.uri.equals(that.getUri()))
           && (this.contextPath.equals(that.getContextPath()))
           && (this.pathInfo.equals(that.getPathInfo()))
           && (this.body.equals(that.getBody()))
           && (this.requestParameters.equals(that.getRequestParameters()))
           && (this.requestHeaders.equals(that.getRequestHeaders()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as AccessRecord: multiply by 1000003, then XOR in each field's hash, with 0 for
    // a null userKey. Optional and multimap hashes depend on their contents, so equal requests
    // hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (userKey == null) ? 0 : userKey.hashCode();
    h$ *= 1000003;
    h$ ^= ipAddress.hashCode();
    h$ *= 1000003;
    h$ ^= time.hashCode();
    h$ *= 1000003;
    h$ ^= method.hashCode();
    h$ *= 1000003;
    h$ ^= uri.hashCode();
    h$ *= 1000003;
    h$ ^= contextPath.hashCode();
    h$ *= 1000003;
    h$ ^= pathInfo.hashCode();
    h$ *= 1000003;
    h$ ^= body.hashCode();
    h$ *= 1000003;
    h$ ^= requestParameters.hashCode();
    h$ *= 1000003;
    h$ ^= requestHeaders.hashCode();
    return h$;
  }

}
