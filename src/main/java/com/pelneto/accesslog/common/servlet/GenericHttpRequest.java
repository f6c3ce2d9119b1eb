/*
 * Servlet-independent view of an incoming HTTP request, exposing the request methods the executors
 * in this package read: parameters, headers, paths and the remote address.
 */
package com.pelneto.accesslog.common.servlet;

import java.util.Enumeration;
import java.util.Map;

public interface GenericHttpRequest {

    String getRequestURI();

    String getQueryString();

    StringBuffer getRequestURL();

    String getContextPath();

    String getHeader(String name);

    String getParameter(String name);

    String getMethod();

    String getRemoteAddr();

    Map<String, String[]> getParameterMap();

    Enumeration<String> getHeaderNames();

    Enumeration<String> getHeaders(String name);

    String[] getParameterValues(String name);

    String getPathInfo();
}
