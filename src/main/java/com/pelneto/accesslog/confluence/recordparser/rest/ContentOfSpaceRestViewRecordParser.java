/*
 * Turns a request for the content of one space into access records. The spaceKey and the optional
 * contentType come from named groups of the URI regex, and depth, start and limit come from the
 * query string. Depth and content type are resolved to Optionals and passed to
 * ConfluenceContentUtils.getContentOfSpace as null when empty. parseAbstractPagesAccessRecords
 * builds the records. The inherited BulkRestUriMatchingParser.parseRecords returns an empty list
 * without delegating when start or limit is non-numeric or negative.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.atlassian.confluence.api.model.Depth;
import com.atlassian.confluence.api.model.content.ContentType;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parser of Confluence
 * Get content of space REST API calls.
 */
public class ContentOfSpaceRestViewRecordParser extends BulkRestUriMatchingParser {

    /**
     * Compared against the upper-cased depth parameter, so the root check ignores letter case.
     */
    private static final String DEPTH_ROOT_STR = "ROOT";
    private final ConfluenceContentUtils contentUtils;
    private final ConfluenceApiContentRecordsParserUtils confluenceApiContentRecordsParserUtils;

    public ContentOfSpaceRestViewRecordParser(
            ConfluenceApiContentRecordsParserUtils confluenceApiContentRecordsParserUtils,
            ConfluenceContentUtils contentUtils) {
        // The same pattern is repeated in both URI parses below and must stay identical. For
        // example, /rest/api/space/DEV/content/page gives spaceKey DEV and contentType page, while
        // /rest/api/space/DEV/content leaves contentType unmatched.
        super("/rest/api/space/(?<spaceKey>[A-Za-z0-9]+)/content(/(?<contentType>[a-z]+))?/?");
        this.confluenceApiContentRecordsParserUtils = confluenceApiContentRecordsParserUtils;
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
        ConfluenceApiContentRecordsParserUtils.addUserToThreadLocal(requestData.getUserKey());
        return parseRestGetContentRecords(requestData);
    }

    ImmutableList<AccessRecord> parseRestGetContentRecords(RequestData requestData) {
        String spaceKey = RecordParserUtils.parseOptionalValue("spaceKey", RequestUtils.parseUriParam(
                requestData.getContextPath().concat(
                        "/rest/api/space/(?<spaceKey>[A-Za-z0-9]+)/content(/(?<contentType>[a-z]+))?/?"),
                requestData.getUri(),
                "spaceKey"
        ));

        String depthStr = requestData.getRequestParameterValue("depth").orElse(null);
        String start = requestData.getRequestParameterValue("start").orElse(null);
        String limit = requestData.getRequestParameterValue("limit").orElse(null);

        Depth depth = createDepth(depthStr).orElse(null);
        ContentType contentType = getContentType(requestData).orElse(null);

        // start becomes 0 and limit becomes DEFAULT_LIMIT when they are absent or empty.
        return confluenceApiContentRecordsParserUtils.parseAbstractPagesAccessRecords(contentUtils.getContentOfSpace(
                spaceKey,
                depth,
                contentType,
                NumberUtils.toInt(start), NumberUtils.toInt(limit, ConfluenceRecordsParserUtils.DEFAULT_LIMIT)), requestData);
    }

    private static Optional<ContentType> getContentType(RequestData requestData) {
        String contentTypeStr = RecordParserUtils.parseOptionalValue("contentType", RequestUtils.parseUriParam(
                requestData.getContextPath().concat(
                        "/rest/api/space/(?<spaceKey>[A-Za-z0-9]+)/content(/(?<contentType>[a-z]+))?/?"),
                requestData.getUri(),
                "contentType"));

        // An absent or empty contentType group leaves the result empty. Otherwise
        // ContentType.valueOf builds the type from the lowercase segment that the regex allows.
        Optional<ContentType> contentType = Optional.empty();
        if (!Strings.isNullOrEmpty(contentTypeStr)) {
            contentType = Optional.of(ContentType.valueOf(contentTypeStr));
        }

        return contentType;
    }

    /**
     * A null depth gives ALL, and an exact match of Depth.ALL's string form gives ALL. "root",
     * "Root" or "ROOT" give ROOT. Any other text, such as "foo", gives an empty Optional, which
     * reaches the lookup as null.
     */
    private static Optional<Depth> createDepth(String depthStr) {
        Depth depth = null;
        if (depthStr == null || Depth.ALL.toString().equals(depthStr)) {
            depth = Depth.ALL;
        }

        if (DEPTH_ROOT_STR.equals(depthStr != null ? depthStr.toUpperCase() : null)) {
            depth = Depth.ROOT;
        }

        return Optional.ofNullable(depth);
    }

}
