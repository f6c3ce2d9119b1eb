/*
 * Serves as the base for parsers that act only on successful, method-matching requests to a URI
 * pattern. parseRecords calls the subclass's parse only when three checks pass: the response
 * status is in a fixed success set, isRequestMethodAcceptable returns true (GET by default,
 * overridable), and the decoded URI fully matches the context path followed by the subclass's
 * regex. Otherwise it returns an empty list, which lets CommonRecordsParser move on to the next
 * parser.
 */
package com.pelneto.accesslog.common.recordparser;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public abstract class UriMatchingParser implements RecordsParser {
    private static final ImmutableSet<Integer> VALID_STATUSES = ImmutableSet.of(200, 302,
            304, 201, 204);
    private final String uriRegexp;
    protected UserKey userKey;

    public UriMatchingParser(String uriRegexp) {
        this.uriRegexp = uriRegexp;
    }

    @Override
    public ImmutableList<AccessRecord> parseRecords(RequestData requestData, ResponseData responseData) {
        // matches requires the whole decoded URI to match, and the context path is joined as regex
        // text. With context "/wiki" and regex "/pages/.*", "/wiki/pages/12" matches but
        // "/pages/12" does not. A 404 status returns empty before the method or URI is checked.
        if (!VALID_STATUSES.contains(responseData.getStatus()) ||
                !isRequestMethodAcceptable(requestData) ||
                !RequestUtils.decode(requestData.getUri())
                        .matches(requestData.getContextPath().concat(uriRegexp))) {
            return ImmutableList.of();
        }

        return parse(requestData, responseData);
    }

    /**
     * This is the default rule; subclasses override it to widen or change the accepted methods.
     */
    protected boolean isRequestMethodAcceptable(RequestData requestData) {
        return HttpMethod.GET.equals(requestData.getMethod());
    }

    protected abstract ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData);
}
