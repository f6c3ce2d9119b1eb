/*
 * Builds records for a page's attachments when downloadallattachments.action is requested. It
 * reads the pageId request parameter, loads the page and lets ConfluenceWebRecordsParserUtils
 * build the records, returning an empty list when no page is found.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.atlassian.confluence.pages.AbstractPage;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingNonHeadParser;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

import java.util.Optional;

public class DownloadPageAttachmentsRecordsParser extends UriMatchingNonHeadParser {
    private final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils;
    private final ConfluenceContentUtils contentUtils;

    public DownloadPageAttachmentsRecordsParser(ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils,
                                                ConfluenceContentUtils contentUtils) {
        super("/pages/downloadallattachments.action");

        this.confluenceWebRecordsParserUtils = confluenceWebRecordsParserUtils;
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData,
                                                ResponseData responseData) {
        Optional<String> pageIdStr = requestData.getRequestParameterValue("pageId");
        // Longs.tryParse returns null for text that is not a valid long, including values beyond
        // the long range, such as "12a" or "99999999999999999999". A missing parameter also gives
        // null, and that null is what getAbstractPageById receives.
        Long pageId = pageIdStr.isPresent() ? Longs.tryParse(pageIdStr.get()) : null;

        Optional<AbstractPage> pageOptional = contentUtils.getAbstractPageById(pageId);

        return pageOptional.isPresent()
                ? confluenceWebRecordsParserUtils.parsePageAttachmentsRecords(requestData.getUserKey(), requestData.getIpAddress(),
                pageOptional.get())
                : ImmutableList.of();
    }
}
