/*
 * Turns a request for the child pages of one content item into view access records. The content id
 * comes from the URI regex. The parentVersion, start and limit values come from the query string.
 * ConfluenceContentUtils.getChildPages fetches the pages, and
 * ConfluenceRecordsParserUtils.parseViewPagesAccessRecords maps them to records for the request's
 * user key and IP address. The inherited BulkRestUriMatchingParser.parseRecords returns an empty
 * list without delegating when start or limit is non-numeric or negative.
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
 * Parser of Confluence Get Child Pages of content
 * REST API calls.
 */
public class ChildPagesRestViewRecordParser extends BulkRestUriMatchingParser {
    private final ConfluenceContentUtils contentUtils;

    public ChildPagesRestViewRecordParser(ConfluenceContentUtils contentUtils) {
        super(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_CHILD_PAGES_OF_CONTENT_URI);
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        // The user key is handed to the static addUserToThreadLocal before the content lookup
        // below runs.
        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());
        return parseRestGetContentRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestGetContentRecords(RequestData requestData) {
        // The context path is prefixed so the regex matches the full request URI, for example
        // "/wiki" followed by the child-pages pattern.
        Long contentId = RecordParserUtils.parseOptionalValue("contentId", RequestUtils.parseUriParamLong(
                requestData.getContextPath().concat(
                        ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_CHILD_PAGES_OF_CONTENT_URI),
                requestData.getUri(),
                "contentId"
        ));

        String parentVersion = requestData.getRequestParameterValue("parentVersion").orElse(null);
        String start = requestData.getRequestParameterValue("start").orElse(null);
        String limit = requestData.getRequestParameterValue("limit").orElse(null);

        // parentVersion and start become 0 when absent or unparseable, and limit becomes
        // DEFAULT_LIMIT. parentVersion is not covered by the start/limit check, so
        // "parentVersion=abc" reaches the lookup as 0.
        return ConfluenceRecordsParserUtils.parseViewPagesAccessRecords(
                requestData.getUserKey(), requestData.getIpAddress(), contentUtils.getChildPages(
                contentId, NumberUtils.toInt(parentVersion), NumberUtils.toInt(start),
                NumberUtils.toInt(limit, ConfluenceRecordsParserUtils.DEFAULT_LIMIT)));
    }

}
