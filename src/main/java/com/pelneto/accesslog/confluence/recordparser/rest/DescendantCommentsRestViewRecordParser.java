/*
 * Turns a request for all descendant comments of one content item into access records. The content
 * id comes from the URI regex, and parentVersion, start and limit come from the query string.
 * ConfluenceContentUtils.getDescendantCommentsOfContent fetches the comments, and
 * parseCommentsAccessRecords builds records from them, the content id and the request. The
 * inherited BulkRestUriMatchingParser.parseRecords returns an empty list without delegating when
 * start or limit is non-numeric or negative.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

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

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parser of Confluence Get Descendant
 * Comments of Content REST API calls.
 */
public class DescendantCommentsRestViewRecordParser extends BulkRestUriMatchingParser {

    private final ConfluenceApiContentRecordsParserUtils apiContentRecordsParserUtils;
    private final ConfluenceContentUtils contentUtils;

    public DescendantCommentsRestViewRecordParser(
            ConfluenceApiContentRecordsParserUtils apiContentRecordsParserUtils,
            ConfluenceContentUtils contentUtils) {
        // The same regex constant is reused below to extract contentId, so matching and extraction
        // cannot drift apart.
        super(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_DESCENDANT_COMMENTS_OF_CONTENT_URI);
        this.apiContentRecordsParserUtils = apiContentRecordsParserUtils;
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        // The user key is handed to the static addUserToThreadLocal before the comment lookup
        // runs.
        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());
        return parseRestGetContentRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestGetContentRecords(RequestData requestData) {
        // The context path is prefixed so the pattern matches the full request URI.
        Long contentId = RecordParserUtils.parseOptionalValue(
                "contentId", RequestUtils.parseUriParamLong(
                        requestData.getContextPath().concat(
                                ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_DESCENDANT_COMMENTS_OF_CONTENT_URI),
                        requestData.getUri(),
                        "contentId")
        );

        String parentVersion = requestData.getRequestParameterValue("parentVersion").orElse(null);
        String start = requestData.getRequestParameterValue("start").orElse(null);
        String limit = requestData.getRequestParameterValue("limit").orElse(null);

        // contentId serves both the lookup and record building. parentVersion and start become 0
        // and limit becomes DEFAULT_LIMIT when absent or unparseable. Since parentVersion is
        // outside the start/limit check, "parentVersion=abc" quietly becomes 0.
        return apiContentRecordsParserUtils.parseCommentsAccessRecords(contentId, contentUtils.getDescendantCommentsOfContent(
                contentId,
                NumberUtils.toInt(parentVersion),
                NumberUtils.toInt(start),
                NumberUtils.toInt(limit, ConfluenceRecordsParserUtils.DEFAULT_LIMIT)), requestData);
    }

}
