/*
 * Turns a CQL content search request into access records. The cql and cqlcontext query parameters
 * are passed as given, possibly null, to ConfluenceContentUtils.getContentFromCqlSearch together
 * with the paging values. parseContentAccessRecords then builds records from the results and the
 * request. The inherited BulkRestUriMatchingParser.parseRecords returns an empty list without
 * delegating when start or limit is non-numeric or negative.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parser of Confluence
 * Content Search REST API calls.
 */
public class ContentSearchRestViewRecordParser extends BulkRestUriMatchingParser {

    private static final String PARAM_CQL = "cql";
    private static final String PARAM_CQL_CONTEXT = "cqlcontext";
    private final ConfluenceContentUtils contentUtils;
    private final ConfluenceApiContentRecordsParserUtils confluenceApiContentRecordsParserUtils;

    public ContentSearchRestViewRecordParser(
            ConfluenceContentUtils contentUtils,
            ConfluenceApiContentRecordsParserUtils confluenceApiContentRecordsParserUtils) {
        // Matches /rest/api/content/search with or without a trailing slash; no URI groups are
        // read.
        super("/rest/api/content/search/?");
        this.contentUtils = contentUtils;
        this.confluenceApiContentRecordsParserUtils = confluenceApiContentRecordsParserUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        // The user key is handed to the static addUserToThreadLocal before the search runs.
        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());
        return parseRestContentSearchRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestContentSearchRecords(RequestData requestData) {
        String cql = requestData.getRequestParameterValue(PARAM_CQL).orElse(null);
        String cqlContext = requestData.getRequestParameterValue(PARAM_CQL_CONTEXT).orElse(null);
        String start = requestData.getRequestParameterValue("start").orElse(null);
        String limit = requestData.getRequestParameterValue("limit").orElse(null);

        // Only the paging values are converted here. For example, ?cql=type=page with no start or
        // limit searches with start 0 and DEFAULT_LIMIT.
        return confluenceApiContentRecordsParserUtils.parseContentAccessRecords(
                contentUtils.getContentFromCqlSearch(cql, cqlContext, NumberUtils.toInt(start),
                        NumberUtils.toInt(limit, ConfluenceRecordsParserUtils.DEFAULT_LIMIT)),
                requestData);
    }

}
