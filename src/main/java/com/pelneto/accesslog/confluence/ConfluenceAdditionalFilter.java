/*
 * Decides which HTTP requests the logging filter handles and which bodies it captures. A request
 * to the pptslide servlet path passes only when SlidesViewPreProcessingFilter accepts it. The
 * response body is wanted only for URIs matching the inline-comment REST pattern, and a request
 * body is never required.
 */
package com.pelneto.accesslog.confluence;

import com.pelneto.accesslog.common.AdditionalFilter;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp;
import com.google.common.collect.ImmutableList;

public class ConfluenceAdditionalFilter extends AdditionalFilter {

    private static final ImmutableList<String> BODY_REQUIRING_URI_REGEXPS =
            ImmutableList.of(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_INLINE_COMMENT_URI);

    @Override
    public boolean isRequestSuitable(GenericHttpRequest httpRequest) {
        // matches() needs the whole URI to equal the context path plus the servlet path, so a
        // longer path is not treated as pptslide and passes directly.
        return !httpRequest.getRequestURI().matches(httpRequest.getContextPath().concat("/plugins/servlet/pptslide"))
               || SlidesViewPreProcessingFilter.isRequestShouldBeProcessed(httpRequest);
    }

    @Override
    public boolean isResponseBodyRequired(GenericHttpRequest httpRequest) {
        return isResponseBodyRequired(BODY_REQUIRING_URI_REGEXPS, httpRequest);
    }

    @Override
    public boolean isRequestBodyRequired(GenericHttpRequest httpRequest) {
        return false;
    }
}
