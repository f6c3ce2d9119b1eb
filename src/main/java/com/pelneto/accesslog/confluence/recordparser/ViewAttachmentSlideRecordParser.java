/*
 * Turns requests for the presentation slide servlet into attachment access records for a
 * Confluence page. parse hands off to parseAttachmentRecords, which finds the page from the
 * numeric pageId parameter. It then reads the attachment name, version and slide number and picks
 * one of two record builders from recordsParserUtils. The choice rests on
 * isAttachmentViewFromPreview, which needs both a true ready parameter and a referer matching the
 * Word preview action. A missing page or attachment name gives an empty list.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.atlassian.confluence.pages.AbstractPage;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingNonHeadParser;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

public class ViewAttachmentSlideRecordParser extends UriMatchingNonHeadParser {

	private final ConfluenceRecordsParserUtils recordsParserUtils;

	private final ConfluenceContentUtils contentUtils;

	public ViewAttachmentSlideRecordParser(final ConfluenceRecordsParserUtils recordsParserUtils,
			final ConfluenceContentUtils contentUtils) {
		super("/plugins/servlet/pptslide");
		this.recordsParserUtils = recordsParserUtils;
		this.contentUtils = contentUtils;
	}

	@Override
	protected ImmutableList<AccessRecord> parse(final RequestData requestData, final ResponseData responseData) {
		return parseAttachmentRecords(requestData);
	}

	/**
	 * Package-private and needs only the request; the response plays no part in the result.
	 */
	ImmutableList<AccessRecord> parseAttachmentRecords(final RequestData requestData) {
		ImmutableList<AccessRecord> result = ImmutableList.of();

		Optional<String> pageIdStr = requestData.getRequestParameterValue("pageId");
        // Longs.tryParse yields null for text such as "12a" or for a number outside the long
        // range, so such a pageId skips the lookup and the page stays empty.
        Long pageId = pageIdStr.isPresent() ? Longs.tryParse(pageIdStr.get()): null;
		Optional<AbstractPage> page = Optional.empty();
		if (pageId != null) {
			page = contentUtils.getAbstractPageById(pageId);
		}

		if (page.isPresent()) {
			Optional<String> attachmentFilenameOptional = requestData.getRequestParameterValue("attachment");
			if (attachmentFilenameOptional.isPresent()) {
				Optional<String> slideOptional = requestData.getRequestParameterValue("slide");
				// NumberUtils.toInt returns 0 for a null or non-numeric value, so a missing or
				// malformed attachmentVer, e.g. "v2", reaches the builder as version 0.
				int version = NumberUtils.toInt(requestData.getRequestParameterValue("attachmentVer").orElse(null));
				String decodedFilename = RequestUtils.decode(attachmentFilenameOptional.get());
				// A missing slide parameter and a non-numeric one both end as slide 0.
				int slide = 0;
				if (slideOptional.isPresent()) {
					slide = NumberUtils.toInt(slideOptional.get());
				}

				result = (isAttachmentViewFromPreview(requestData)
						// Word or Excel document preview
						? recordsParserUtils.parseViewAttachmentRecords(requestData.getUserKey(),
								requestData.getIpAddress(), page.get(), decodedFilename, version)
						// powerpoint slideshow view
						: recordsParserUtils.parseDownloadAttachmentSlideRecords(requestData.getUserKey(),
								requestData.getIpAddress(), page.get(), decodedFilename, version, slide));
			}
		}

		return result;
	}

	private static boolean isAttachmentViewFromPreview(final RequestData requestData) {
		Optional<String> readyParamenterValue = requestData.getRequestParameterValue("ready");
		boolean isReady = false;
		if (readyParamenterValue.isPresent()) {
			isReady = Boolean.parseBoolean(readyParamenterValue.get());
		}
		// Boolean.parseBoolean accepts only "true" in any letter case, so ready=yes or ready=1
		// counts as false and the request goes to the slide builder whatever the referer says.
		return isReady && isReferedFromPreview(requestData);
	}

	private static boolean isReferedFromPreview(final RequestData requestData) {
		Optional<String> refererHeader = requestData.getRequestHeaderValue("referer");
		boolean isReferedFromPreview = false;
		if (refererHeader.isPresent()) {
			isReferedFromPreview = refererHeader.get().matches(".*/pages/worddav/preview.action.*");
		}
		return isReferedFromPreview;
	}

}
