/*
 * Base for filters that decide whether a request applies and whether its request and response
 * bodies must be captured.
 */
package com.pelneto.accesslog.common;

import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

public abstract class AdditionalFilter {
    public abstract boolean isRequestSuitable(final GenericHttpRequest currentRequest);

    public abstract boolean isRequestBodyRequired(final GenericHttpRequest currentRequest);

    public abstract boolean isResponseBodyRequired(final GenericHttpRequest currentRequest);

    protected boolean isResponseBodyRequired(final ImmutableList<String> bodyRequiringUriRegexps,
            final GenericHttpRequest httpRequest) {

        // True if any pattern fully matches the decoded URI once the context path (null as empty)
        // is prefixed. For example, context /app with pattern /rest/.* tests /app/rest/.*, and an
        // empty list gives false.
        return bodyRequiringUriRegexps
                .stream()
                .anyMatch(regexp -> RequestUtils.decode(httpRequest.getRequestURI())
                        .matches(Strings.nullToEmpty(httpRequest.getContextPath()).concat(regexp)));
    }
}
