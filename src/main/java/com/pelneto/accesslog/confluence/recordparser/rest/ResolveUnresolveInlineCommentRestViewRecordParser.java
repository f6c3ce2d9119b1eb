/*
 * Records an UPDATE on an inline comment when it is resolved or un-resolved. Only PUT requests to
 * the resolve/un-resolve URI are handled. The comment id is taken from the commentId group of that
 * URI, and the comment fetched by that id goes to the shared content record builder with the user
 * key and IP address.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingParserWithSpecifiedMethods;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp.RecordParserUriRegexp;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import static com.pelneto.accesslog.common.recordparser.RecordParserUtils.parseOptionalValue;
import static com.pelneto.accesslog.common.util.RequestUtils.parseUriParamLong;

/**
 * Web request record parser, that handles the resolve/un-resolve inline comment operations.
 */
public class ResolveUnresolveInlineCommentRestViewRecordParser extends UriMatchingParserWithSpecifiedMethods {

        private final ConfluenceContentUtils contentUtils;

        public ResolveUnresolveInlineCommentRestViewRecordParser(ConfluenceContentUtils contentUtils) {
            // Requests to this URI with any other HTTP method are not handled by this parser.
            super(RecordParserUriRegexp.REGEXP_REST_RESOLVE_UNRESOLVE_INLINE_COMMENT_URI, ImmutableSet.of(HttpMethod.PUT));
            this.contentUtils = contentUtils;
        }

        @Override
        protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
            // The context path is null-guarded before prefixing, so an instance with no context
            // path matches the bare pattern.
            long commentId = parseOptionalValue("commentId",
                    parseUriParamLong(Strings.nullToEmpty(requestData.getContextPath()) +
                                    RecordParserUriRegexp.REGEXP_REST_RESOLVE_UNRESOLVE_INLINE_COMMENT_URI,
                            requestData.getUri(), "commentId"));

            // The action is always UPDATE, whether the comment was resolved or un-resolved. A
            // comment that cannot be found is passed to the builder as null.
            return ConfluenceRecordsParserUtils.parseContentAccessRecords(requestData.getUserKey(),
                    requestData.getIpAddress(), contentUtils.getComment(commentId).orElse(null), Action.UPDATE);
        }
}
