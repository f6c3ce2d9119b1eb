/*
 * Builds a VIEW record for an inline comment fetched over REST, taking the comment id from the
 * JSON response body rather than from the URI. The id is resolved to the comment through the
 * content utilities and handed to the shared content record builder with the user key and IP
 * address.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingParser;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceResponseBodyContentDataParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp.RecordParserUriRegexp;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Web request record parser, that handles the get of inline comment operations.
 */
public class InlineCommentRestViewRecordParser extends UriMatchingParser {

    private final ConfluenceContentUtils contentUtils;

    public InlineCommentRestViewRecordParser(ConfluenceContentUtils contentUtils) {
        super(RecordParserUriRegexp.REGEXP_REST_INLINE_COMMENT_URI);
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        // The id comes from the response, so the request URI alone never decides which comment is
        // logged.
        Optional<Long> commentId = ConfluenceResponseBodyContentDataParserUtils.
                parseContentIdFromResponse(responseData.getBody());
        // A response body without a comment id yields an empty list. A comment id that no longer
        // resolves is passed to the builder as null.
        return commentId.isPresent()
                ? ConfluenceRecordsParserUtils.parseContentAccessRecords(requestData.getUserKey(),
                requestData.getIpAddress(), contentUtils.getComment(commentId.get()).orElse(null), Action.VIEW)
                : ImmutableList.of();
    }
}
