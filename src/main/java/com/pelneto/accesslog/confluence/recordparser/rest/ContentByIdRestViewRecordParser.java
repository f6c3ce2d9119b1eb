/*
 * Turns a request for one content item by id into VIEW access records. The content id is read from
 * the URI regex, and the repeatable status parameter and the version parameter come from the query
 * string. ConfluenceContentUtils.getContentById looks the item up.
 * ConfluenceRecordsParserUtils.parseContentAccessRecords then builds records for the request's
 * user key and IP address. Because the class extends RestUriMatchingParser directly, it has no
 * start or limit check.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parser of Confluence
 * Get Content by id REST API calls.
 */
public class ContentByIdRestViewRecordParser extends RestUriMatchingParser {
    private final ConfluenceContentUtils contentUtils;

    public ContentByIdRestViewRecordParser(ConfluenceContentUtils contentUtils) {
        super(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_CONTENT_VIEW_URI, true);
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        return parseRestViewContentByIdRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestViewContentByIdRecords(RequestData requestData) {
        // The context path is prefixed so the regex matches the full request URI.
        Long contentId = RecordParserUtils.parseOptionalValue("contentId", RequestUtils.parseUriParamLong(
                requestData.getContextPath().concat(
                        ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_CONTENT_VIEW_URI),
                requestData.getUri(),
                "contentId"
        ));

        List<String> statuses = requestData.getRequestParameterValues("status");
        String version = requestData.getRequestParameterValue("version").orElse(null);
        // A missing or non-numeric version becomes 0. The same int feeds both status parsing and
        // the lookup, so both steps see one version value; "version=abc" is treated like no
        // version.
        int intVersion = NumberUtils.toInt(version);

        // If no content is found, null is passed on through orElse(null).
        return ConfluenceRecordsParserUtils.parseContentAccessRecords(requestData.getUserKey(), requestData.getIpAddress(),
                contentUtils.getContentById(contentId,
                        ConfluenceRecordsParserUtils.parseContentStatusesContentById(statuses, intVersion), intVersion)
                        .orElse(null), Action.VIEW);
    }

}
