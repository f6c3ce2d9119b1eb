/*
 * Logs views of comment lists fetched over REST: comments of a content, comments on an attachment,
 * or replies to an attachment comment. parse works out the container id and which of these URI
 * shapes matched. It then loops page by page, fetching comments, turning each page into records
 * through the API record helper and writing them straight to the access log writer. The loop ends
 * after the first page that yields fewer records than the page limit. The user key is stored in
 * the helper's thread-local before any fetch.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.atlassian.confluence.api.model.content.Content;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.logwriters.AccessLogWriter;
import com.pelneto.accesslog.common.recordparser.UriMatchingParser;
import com.pelneto.accesslog.common.util.NumberUtils;
import com.pelneto.accesslog.common.util.PaginationUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp.RecordParserUriRegexp;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import static com.pelneto.accesslog.common.recordparser.RecordParserUtils.parseOptionalValue;
import static com.pelneto.accesslog.common.util.RequestUtils.parseUriParamLong;
import static com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_COMMENT_REPLIES_URI;
import static com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_INLINE_COMMENTS_URI;

/**
 * Web request record parser, that handles viewing the comments of a content or an attachment.
 */
public class InlineCommentsOfContentRestViewRecordParser extends UriMatchingParser {

    /**
     * Name of the query parameter, or of the URI group for replies, that holds the id whose
     * comments are listed.
     */
    private static final String PARAM_CONTAINER_ID = "containerId";
    /**
     * Optional query parameter that is passed along with attachment comment fetches.
     */
    private static final String PARAM_ATTACHMENT_VERSION = "attachmentVersion";

    private final ConfluenceApiContentRecordsParserUtils apiContentRecordsParserUtils;
    private final ConfluenceContentUtils contentUtils;
    private final AccessLogWriter accessLogWriter;

    public InlineCommentsOfContentRestViewRecordParser(ConfluenceApiContentRecordsParserUtils apiContentRecordsParserUtils,
                                                       ConfluenceContentUtils contentUtils, AccessLogWriter accessLogWriter) {
        // Matches the broad pattern covering all comment URI shapes. The narrower patterns in
        // parse and getContainerId decide which fetch is used.
        super(RecordParserUriRegexp.REGEXP_REST_INLINE_COMMENTS_ALL_URI);
        this.apiContentRecordsParserUtils = apiContentRecordsParserUtils;
        this.contentUtils = contentUtils;
        this.accessLogWriter = accessLogWriter;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {

        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());

        // A null context path is treated as empty, so the prefixed patterns reduce to the bare
        // REST paths.
        String contextPath = Strings.nullToEmpty(requestData.getContextPath());
        Long containerId = parseOptionalValue(PARAM_CONTAINER_ID, getContainerId(requestData));

        // The trailing slash is optional in both attachment patterns. The first has no comment id
        // segment and the second ends with one, so at most one of them matches a given URI.
        boolean isAttachmentComments = requestData.getUri().matches(contextPath +
                "/rest/files/([0-9.]+|latest)/files/(?<attachmentId>\\d+)/comments/?");
        boolean isAttachmentComment = requestData.getUri().matches(contextPath +
                "/rest/files/([0-9.]+|latest)/files/(?<attachmentId>\\d+)/comments/(?<commentId>\\d+)/?");
        boolean isInlineComments = requestData.getUri().matches(contextPath +
                REGEXP_REST_INLINE_COMMENTS_URI);

        // Stays null unless the URI lists an attachment's comments.
        Integer attachmentVersion = null;
        if (isAttachmentComments) {
            attachmentVersion = NumberUtils.parseInt(requestData.getRequestParameterValue(PARAM_ATTACHMENT_VERSION)
                    .orElse(null));
        }

        // Comments are fetched and written page by page; nothing is returned to the caller
        int startIndex = 0;
        List<AccessRecord> records;
        do {
            List<Content> commentsContent;
            // The branch order mirrors getContainerId: attachment comment list, then single
            // attachment comment (its replies), then content comments, with isInlineComments
            // passed through as a flag.
            if (isAttachmentComments) {
                commentsContent = contentUtils.getAttachmentComments(containerId, startIndex, attachmentVersion);
            } else if (isAttachmentComment) {
                commentsContent = contentUtils.getAttachmentCommentReplies(containerId, startIndex);
            } else {
                commentsContent = contentUtils.getCommentsOfContent(containerId, startIndex, isInlineComments);
            }
            records = apiContentRecordsParserUtils.parseCommentsAccessRecords(containerId,
                    commentsContent, requestData);
            // Each page is written as soon as it is built, so only one page of records is held at
            // a time.
            accessLogWriter.write(records);
            // The start index advances 0, L, 2L and so on, where L is the page limit. A page of
            // exactly L records triggers another fetch, so a last page that is full costs one
            // further fetch.
            startIndex += PaginationUtils.PAGE_SIZE_LIMIT;

        } while (records.size() == PaginationUtils.PAGE_SIZE_LIMIT);

        return ImmutableList.of();
    }

    /**
     * Reads the container id from wherever the matched URI shape keeps it. That is the containerId
     * query parameter for inline comments, the containerId group for comment replies, the
     * attachmentId group for attachment comment lists, and otherwise the commentId group of a
     * single attachment comment.
     */
    private Optional<Long> getContainerId(RequestData requestData) {
        String requestUri = requestData.getUri();
        String contextPath = Strings.nullToEmpty(requestData.getContextPath());
        Long containerId = null;

        if (requestUri.matches(contextPath + RecordParserUriRegexp.REGEXP_REST_INLINE_COMMENTS_URI)) {
            // commons-lang toLong returns 0 for a missing or non-numeric parameter, so this branch
            // never leaves the id null.
            containerId = org.apache.commons.lang3.math.NumberUtils.toLong(
                    requestData.getRequestParameterValue(PARAM_CONTAINER_ID).orElse(null));
        } else if (requestUri.matches(contextPath + RecordParserUriRegexp.REGEXP_REST_COMMENT_REPLIES_URI)) {
            containerId = parseOptionalValue(PARAM_CONTAINER_ID,
                    parseUriParamLong(contextPath + REGEXP_REST_COMMENT_REPLIES_URI,
                            requestUri, PARAM_CONTAINER_ID));
        } else if (requestUri.matches(contextPath
                + "/rest/files/([0-9.]+|latest)/files/(?<attachmentId>\\d+)/comments/?")) {
            containerId = parseOptionalValue("attachmentId",
                    parseUriParamLong(contextPath
                                    + "/rest/files/([0-9.]+|latest)/files/(?<attachmentId>\\d+)/comments/?",
                            requestUri, "attachmentId"));
        } else {
            // Reached for any URI not matched above, which within this parser is a single
            // attachment comment whose replies are listed.
            containerId = parseOptionalValue("commentId",
                    parseUriParamLong(contextPath
                                    + "/rest/files/([0-9.]+|latest)/files/(?<attachmentId>\\d+)/comments/(?<commentId>\\d+)/?",
                            requestUri, "commentId"));
        }

        return Optional.ofNullable(containerId);
    }
}
