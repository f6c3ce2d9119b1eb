/*
 * Checks how search criteria are read from request parameters. Missing or empty values leave a
 * dimension unset, repeated values collapse into a set, content types and actions are upper-cased,
 * and a lone start time becomes an interval open at the far end. Each test builds a proxy servlet
 * request, wraps it in the javax adapter and lets the criteria factory read from it.
 */
package com.pelneto.accesslog.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.Interval;
import org.junit.jupiter.api.Test;

class RecordCriteriaTest {

    /** A servlet request that answers only its parameters, as the log page hands them on. */
    static HttpServletRequest requestWith(Map<String, String[]> parameters) {
        // The proxy answers only the three parameter accessors from the given map. Any other call
        // returns null, which would throw for a method with a primitive return type.
        return (HttpServletRequest) Proxy.newProxyInstance(RecordCriteriaTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameterValues": return parameters.get((String) args[0]);
                        case "getParameter":
                            String[] values = parameters.get((String) args[0]);
                            // A missing name gives null, as a servlet container does; otherwise
                            // the first value is returned.
                            return values == null ? null : values[0];
                        case "getParameterMap": return parameters;
                        default: return null;
                    }
                });
    }

    static RecordCriteria create(Map<String, String[]> parameters) {
        return RecordCriteria.create(new JavaxHttpRequestAdapter(requestWith(parameters)));
    }

    @Test
    void missingParametersLeaveEveryDimensionUnset() {
        RecordCriteria criteria = create(ImmutableMap.of());
        assertTrue(criteria.isEmpty());
        assertNull(criteria.getUsers());
        assertNull(criteria.getIpAddresses());
        assertNull(criteria.getInterval());
        // Content types alone come back as an empty set rather than null when nothing is given.
        assertEquals(ImmutableSet.of(), criteria.getContentTypes());
    }

    @Test
    void emptyValuesCountAsMissing() {
        // fromTime holds one empty string rather than an empty array, so both forms of an empty
        // value are covered.
        RecordCriteria criteria = create(ImmutableMap.of("users", new String[0], "fromTime", new String[] {""},
                "contentIds", new String[0]));
        assertTrue(criteria.isEmpty());
        assertNull(criteria.getUsers());
        assertNull(criteria.getContentIds());
    }

    @Test
    void repeatedValuesAreMergedAndTypesAndActionsUpperCased() {
        RecordCriteria criteria = create(ImmutableMap.of(
                "users", new String[] {"admin", "user", "admin"},
                "ipAddresses", new String[] {"127.0.0.1"},
                "contentTypes", new String[] {"page", "PAGE", "comment"},
                "actions", new String[] {"view"},
                "fromTime", new String[] {"5000"},
                "query", new String[] {"home"}));
        assertEquals(ImmutableSet.of("admin", "user"), criteria.getUsers());
        assertEquals(ImmutableSet.of("127.0.0.1"), criteria.getIpAddresses());
        // Upper-casing happens before the values are merged, so page and PAGE become one entry.
        assertEquals(ImmutableSet.of("PAGE", "COMMENT"), criteria.getContentTypes());
        assertEquals(ImmutableSet.of("VIEW"), criteria.getActions());
        // Only a start of 5000 ms is given, so the interval runs on to Long.MAX_VALUE.
        assertEquals(new Interval(5000, Long.MAX_VALUE), criteria.getInterval());
        assertEquals("home", criteria.getSearchQuery());
    }
}
