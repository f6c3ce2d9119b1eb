/*
 * Turns a REST request for a macro body into access records. The contentId, version and macroId
 * are read from named groups of the macro-body URI pattern. The content and the macro body are
 * then looked up for that id and version. Both go to the shared view-macro record builder, along
 * with the user key and IP address. Because the superclass is built with the expand check off,
 * every matching request is parsed whatever its expand parameter says. The user key is put into
 * the helper's thread-local before the lookups run.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp.RecordParserUriRegexp;
import com.google.common.collect.ImmutableList;

import static com.pelneto.accesslog.common.recordparser.RecordParserUtils.parseOptionalValue;
import static com.pelneto.accesslog.common.util.RequestUtils.parseUriParam;
import static com.pelneto.accesslog.common.util.RequestUtils.parseUriParamLong;
import static com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils.parseViewMacroRecords;
import static com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_REST_MACRO_BODY_VIEW_URI;

/**
 * Web request record parser, that handles views to get macro content by macro id.
 */
public class GetMacroBodyRestViewRecordParser extends RestUriMatchingParser {

    /**
     * Used both as the URI group name and as the value label when the macro id is parsed.
     */
    private static final String PARAM_MACRO_ID = "macroId";

    private final ConfluenceContentUtils contentUtils;

    public GetMacroBodyRestViewRecordParser(ConfluenceContentUtils contentUtils) {
        // Passing false turns off the body-expand gate in RestUriMatchingParser.parseRecords, so
        // no expand parameter is needed for this URI.
        super(RecordParserUriRegexp.REGEXP_REST_MACRO_BODY_VIEW_URI, false);
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        // This runs before parseRestViewContentByIdRecords, so the user key is in place on this
        // thread before any content lookup starts.
        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());

        return parseRestViewContentByIdRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestViewContentByIdRecords(RequestData requestData) {
        // Each value is read from a named group of the same pattern, prefixed with the context
        // path because request URIs carry that prefix. For a context path of /app, the pattern
        // becomes /app followed by the macro-body pattern.
        long contentId = parseOptionalValue("contentId",
                parseUriParamLong(requestData.getContextPath().concat(REGEXP_REST_MACRO_BODY_VIEW_URI),
                        requestData.getUri(), "contentId"));
        // The version group is parsed as text and converted with Integer.parseInt, which throws
        // NumberFormatException for a non-numeric value.
        int version = Integer.parseInt(parseOptionalValue("version",
                parseUriParam(requestData.getContextPath().concat(REGEXP_REST_MACRO_BODY_VIEW_URI),
                        requestData.getUri(), "version")));
        String macroId = parseOptionalValue(PARAM_MACRO_ID,
                parseUriParam(requestData.getContextPath().concat(REGEXP_REST_MACRO_BODY_VIEW_URI),
                        requestData.getUri(), PARAM_MACRO_ID));

        // A content or macro body that the lookup cannot find is passed on as null rather than as
        // an empty Optional.
        return parseViewMacroRecords(requestData.getUserKey(), requestData.getIpAddress(),
                contentUtils.getContentByIdAndVersion(contentId, version).orElse(null),
                macroId,
                contentUtils.getMacroBody(contentId, version, macroId).orElse(null));
    }

}
