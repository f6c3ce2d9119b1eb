/*
 * Extends UriMatchingParser so that any HTTP method except HEAD passes the method check, instead
 * of only GET. Subclasses still supply the pattern and the parsing.
 */
package com.pelneto.accesslog.common.recordparser;

import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.rest.HttpMethod;

public abstract class UriMatchingNonHeadParser extends UriMatchingParser {

    public UriMatchingNonHeadParser(String uriRegexp) {
        super(uriRegexp);
    }

    @Override
    protected boolean isRequestMethodAcceptable(RequestData requestData) {
        return HttpMethod.HEAD != requestData.getMethod();
    }
}
