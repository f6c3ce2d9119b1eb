/*
 * Records page views and exports from requests matching the view-export URI pattern. parse finds
 * the page with getPageFromRequest. It labels the record EXPORT when the URI is exactly the
 * context path followed by /exportword or /spaces/flyingpdf/pdfpageexport.action, and VIEW
 * otherwise. The page comes from the numeric pageId parameter when there is one, otherwise from
 * the spaceKey and title parameters plus an optional postingDay. No page found means no records.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.atlassian.confluence.pages.AbstractPage;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.recordparser.UriMatchingNonHeadParser;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

import java.util.Optional;

public class ViewExportPageRecordsParser extends UriMatchingNonHeadParser {

	/**
	 * Separator handed to the space-and-title lookup together with the postingDay value.
	 */
	private static final String POSTING_DAY_SEPARATOR = "/";

	private final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils;

	private final ConfluenceContentUtils contentUtils;

	public ViewExportPageRecordsParser(final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils,
			final ConfluenceContentUtils contentUtils) {
		super(ConfluenceUriRegexp.RecordParserUriRegexp.VIEW_EXPORT_PAGE_URI_REGEXP);
		this.confluenceWebRecordsParserUtils = confluenceWebRecordsParserUtils;
		this.contentUtils = contentUtils;
	}

	@Override
	protected ImmutableList<AccessRecord> parse(final RequestData requestData, final ResponseData responseData) {
		final Optional<AbstractPage> pageOptional = getPageFromRequest(requestData);
        // String.matches must cover the whole URI, so with context path "/wiki" the URI
        // "/wiki/exportword" gives EXPORT while "/wiki/exportword/x" gives VIEW.
        final Action action = requestData.getUri().matches(requestData.getContextPath() + "("
                + "/exportword" + "|" + "/spaces/flyingpdf/pdfpageexport.action" + ")")?
                                Action.EXPORT : Action.VIEW;

		return pageOptional.isPresent()
				? confluenceWebRecordsParserUtils.parseAbstractPageAccessRecords(requestData.getUserKey(),
						requestData.getIpAddress(), pageOptional.get(), action)
				: ImmutableList.of();
	}

	Optional<AbstractPage> getPageFromRequest(final RequestData requestData) {
		Optional<String> pageIdStr = requestData.getRequestParameterValue("pageId");
        Long pageId = pageIdStr.isPresent() ? Longs.tryParse(pageIdStr.get()): null;

        Optional<AbstractPage> pageOptional = Optional.empty();
        // A non-numeric pageId counts as absent here. For a URI of exactly the context path plus
        // /exportword no fallback is tried, so without a numeric pageId that request yields an
        // empty Optional.
        if (pageId != null) {
            // first check pageId request parameter
            pageOptional = contentUtils.getAbstractPageById(pageId);
        } else if (!requestData.getContextPath().concat("/exportword").equals(requestData.getUri())) {
            // if page can't be determined by pageId then get the page by space key and title
            Optional<String> spaceKey = requestData.getRequestParameterValue("spaceKey");
            Optional<String> title = requestData.getRequestParameterValue("title");

            // Both spaceKey and title are required; if either is missing the method returns empty
            // without calling the lookup.
            if (spaceKey.isPresent() && title.isPresent()) {
                String postingDay = RecordParserUtils.parseOptionalValue("postingDay",
                        requestData.getRequestParameterValue("postingDay"));
                pageOptional = contentUtils.getAbstractPageBySpaceKeyAndTitle(spaceKey.get(), title.get(),
                        postingDay, POSTING_DAY_SEPARATOR);
            } else {
            	return Optional.empty();
            }
        }

		return pageOptional;
	}

}
