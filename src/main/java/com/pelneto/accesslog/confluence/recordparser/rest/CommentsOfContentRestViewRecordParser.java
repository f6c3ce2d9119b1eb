/*
 * Turns a request for the comments of one content item into access records. The content id comes
 * from the URI regex. The parentVersion, depth, start, limit and repeatable location values come
 * from the query string. ConfluenceContentUtils.getCommentsOfContent fetches the comments, and
 * ConfluenceApiContentRecordsParserUtils.parseCommentsAccessRecords builds records from them, the
 * content id and the request. The inherited BulkRestUriMatchingParser.parseRecords returns an
 * empty list without delegating when start or limit is non-numeric or negative.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.atlassian.confluence.api.model.Depth;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parser of Confluence Get Comments of content
 * REST API calls.
 */
public class CommentsOfContentRestViewRecordParser extends BulkRestUriMatchingParser {
    private static final String PARAM_LOCATION = "location";

    private final ConfluenceApiContentRecordsParserUtils apiContentRecordsParserUtils;
    private final ConfluenceContentUtils contentUtils;

    public CommentsOfContentRestViewRecordParser(
            ConfluenceApiContentRecordsParserUtils apiContentRecordsParserUtils,
            ConfluenceContentUtils contentUtils) {
        super(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_COMMENTS_OF_CONTENT_URI);
        this.apiContentRecordsParserUtils = apiContentRecordsParserUtils;
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        // The user key is handed to the static addUserToThreadLocal before any comment lookup
        // runs.
        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());
        return parseRestGetContentRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestGetContentRecords(RequestData requestData) {
        // The context path is prefixed so the comments regex matches the full URI as received.
        Long contentId = RecordParserUtils.parseOptionalValue("contentId", RequestUtils.parseUriParamLong(
                requestData.getContextPath().concat(
                        ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_COMMENTS_OF_CONTENT_URI),
                requestData.getUri(),
                "contentId"
        ));

        String parentVersion = requestData.getRequestParameterValue("parentVersion").orElse(null);
        // Every location value goes into a set, so repeats collapse:
        // location=footer&location=footer becomes one entry.
        Set<String> locations = new HashSet<>(requestData.getRequestParameterValues(PARAM_LOCATION));
        String depth = requestData.getRequestParameterValue("depth").orElse(null);
        String start = requestData.getRequestParameterValue("start").orElse(null);
        String limit = requestData.getRequestParameterValue("limit").orElse(null);

        // contentId is used twice, as the lookup key and again when building records.
        // parentVersion and start default to 0, and limit defaults to DEFAULT_LIMIT when absent or
        // unparseable.
        return apiContentRecordsParserUtils.parseCommentsAccessRecords(
                contentId, contentUtils.getCommentsOfContent(
                        contentId,
                        NumberUtils.toInt(parentVersion),
                        locations, createDepth(depth), NumberUtils.toInt(start),
                        NumberUtils.toInt(limit, ConfluenceRecordsParserUtils.DEFAULT_LIMIT)),
                requestData);
    }

    /**
     * Gives ALL only when the value exactly equals Depth.ALL's string form. Null, other text or a
     * different letter case all give ROOT, unlike the space-content parser, where a null depth
     * means ALL.
     */
    private static Depth createDepth(String depthStr) {
        Depth depth = Depth.ROOT;
        if (Depth.ALL.toString().equals(depthStr)) {
            depth = Depth.ALL;
        }

        return depth;
    }

}
