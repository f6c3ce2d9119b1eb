// Stand-in for com.atlassian.sal.api.web.context.HttpContext (Atlassian SAL API), with only the members this plug-in uses.
package com.atlassian.sal.api.web.context;

/**
 * Gives the HTTP request the current thread is serving.
 */
public interface HttpContext {

    /**
     * The current request, or null when the thread serves none. The return type is generic so that
     * the javax front-end gets a {@code javax.servlet.http.HttpServletRequest} and the jakarta one a
     * {@code jakarta.servlet.http.HttpServletRequest}; asking for the flavor that is not running
     * fails with a ClassCastException at the caller.
     */
    <T> T getRequest();
}
