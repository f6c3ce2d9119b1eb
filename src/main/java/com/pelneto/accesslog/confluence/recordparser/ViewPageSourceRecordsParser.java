/*
 * Records a page view for requests to the page-source servlet path. parse reads the pageId
 * parameter and asks contentUtils for the page. It hands a found page to the view-record builder
 * and otherwise returns an empty list.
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

public class ViewPageSourceRecordsParser extends UriMatchingNonHeadParser {

    private final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils;

    private final ConfluenceContentUtils contentUtils;

    public ViewPageSourceRecordsParser(final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils,
            final ConfluenceContentUtils contentUtils) {
        super("/plugins/viewsource/viewpagesrc.action");
        this.confluenceWebRecordsParserUtils = confluenceWebRecordsParserUtils;
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(final RequestData requestData, final ResponseData responseData) {
        Optional<String> pageIdStr = requestData.getRequestParameterValue("pageId");
        // A missing or non-numeric pageId leaves pageId null. Unlike the other parsers here, that
        // null is still passed to getAbstractPageById, so what happens next depends on that
        // lookup.
        Long pageId = pageIdStr.isPresent() ? Longs.tryParse(pageIdStr.get()) : null;
        Optional<AbstractPage> pageOptional = contentUtils.getAbstractPageById(pageId);
        return pageOptional.isPresent()
                ? confluenceWebRecordsParserUtils.parseViewAbstractPageAccessRecords(requestData.getUserKey(),
                        requestData.getIpAddress(), pageOptional.get())
                : ImmutableList.of();
    }
}
