/*
 * Turns a plain content listing request into access records. The type, spaceKey, title, repeatable
 * status, postingDay, start and limit values are all read from the query string and handed to
 * ConfluenceContentUtils.getContent. parseAbstractPagesAccessRecords then builds records from the
 * result and the request. The inherited BulkRestUriMatchingParser.parseRecords returns an empty
 * list without delegating when start or limit is non-numeric or negative.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Parser of Confluence
 * Get Content REST API calls.
 */
public class GetContentRestViewRecordParser extends BulkRestUriMatchingParser {
    private static final String PARAM_TYPE = "type";
    private final ConfluenceContentUtils contentUtils;
    private final ConfluenceApiContentRecordsParserUtils confluenceApiContentRecordsParserUtils;

    public GetContentRestViewRecordParser(ConfluenceContentUtils contentUtils,
            ConfluenceApiContentRecordsParserUtils confluenceApiContentRecordsParserUtils) {
        // Matches /rest/api/content with or without a trailing slash; every input comes from the
        // query string rather than the path.
        super("/rest/api/content/?");

        this.contentUtils = contentUtils;
        this.confluenceApiContentRecordsParserUtils = confluenceApiContentRecordsParserUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        // The user key is handed to the static addUserToThreadLocal before the content lookup
        // runs.
        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());
        return parseRestGetContentRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestGetContentRecords(RequestData requestData) {
        String type = requestData.getRequestParameterValue(PARAM_TYPE).orElse(null);
        // spaceKey and title go through parseOptionalValue, while type, postingDay, start and
        // limit are taken with orElse(null).
        String spaceKey = RecordParserUtils.parseOptionalValue("spaceKey", requestData.getRequestParameterValue("spaceKey"));
        String title = RecordParserUtils.parseOptionalValue("title", requestData.getRequestParameterValue("title"));
        List<String> statuses = requestData.getRequestParameterValues("status");
        String postingDay = requestData.getRequestParameterValue("postingDay").orElse(null);
        String start = requestData.getRequestParameterValue("start").orElse(null);
        String limit = requestData.getRequestParameterValue("limit").orElse(null);


        // Unlike the sibling parsers, start and limit are passed on as raw strings, so no
        // NumberUtils default such as DEFAULT_LIMIT is applied here.
        return confluenceApiContentRecordsParserUtils.parseAbstractPagesAccessRecords(contentUtils.getContent(
                type, spaceKey, title, statuses, postingDay, start, limit), requestData);
    }

}
