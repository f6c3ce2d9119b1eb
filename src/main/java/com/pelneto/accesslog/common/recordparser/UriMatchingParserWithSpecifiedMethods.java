/*
 * Extends UriMatchingParser with a method check driven by the set given at construction, such as
 * {POST, PUT}, replacing the GET-only default. A request whose method is outside the set yields no
 * records.
 */
package com.pelneto.accesslog.common.recordparser;

import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.rest.HttpMethod;

import java.util.Set;

public abstract class UriMatchingParserWithSpecifiedMethods extends UriMatchingParser {
    private final Set<HttpMethod> requestMethods;

    public UriMatchingParserWithSpecifiedMethods(String uriRegexp, Set<HttpMethod> requestMethods) {
        super(uriRegexp);
        this.requestMethods = requestMethods;
    }

    @Override
    protected boolean isRequestMethodAcceptable(RequestData requestData) {
        return requestMethods.contains(requestData.getMethod());
    }
}
