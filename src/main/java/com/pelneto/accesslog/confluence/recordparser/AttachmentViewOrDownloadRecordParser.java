/*
 * Turns a request for /download/attachments/<pageId>/<filename> into attachment access records and
 * decides whether the access was a view or a download. parse first drops requests whose Referer
 * contains "display". It then reads the page id and filename from the URI and the optional version
 * parameter, and loads the page through ConfluenceContentUtils. When both the page and the
 * filename are found, it hands everything to ConfluenceRecordsParserUtils.parseAttachmentRecords
 * together with the action chosen by getAttachmentAction. A missing page id, page or filename
 * yields an empty list.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.atlassian.confluence.pages.AbstractPage;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingNonHeadParser;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

public class AttachmentViewOrDownloadRecordParser extends UriMatchingNonHeadParser {
    /**
     * The named groups pageId (digits only) and attachmentFilename (the rest of the path, slashes
     * included) are read back by name in parse, where the pattern is prefixed with the context
     * path. For example, /wiki/download/attachments/12345/report%20v2.pdf with context /wiki gives
     * pageId 12345 and filename report%20v2.pdf.
     */
    private static final String URI_REGEXP = "/download/attachments/(?<pageId>\\d+)/(?<attachmentFilename>.+)";
    private static final String ATTACHMENT_FILENAME = "attachmentFilename";

    private static final String ACCEPT_HEADER = "accept";
    /**
     * Compared by exact string equality in getAttachmentAction, so any difference in order,
     * spacing or q-values from this value does not count as the download accept header.
     */
    private static final String ACCEPT_HEADER_DOWNLOAD = "text/html,application/xhtml+xml,application/xml;q=0.9," +
            "image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9";
    private static final String ACCEPT_HEADER_IMAGE_PREVIEW = "image/avif,image/webp,image/apng,image/*,*/*;q=0.8";

    private static final String REFERER_HEADER = "referer";
    private static final String REFERER_HEADER_PREVIEW_SUBSTR = "viewpageattachments.action";
    private static final String REFERER_HEADER_PREVIEW_MEDIAVIEWER_SUBSTR = "mediaviewer";
    private static final String REFERER_HEADER_PAGE_DISPLAY = "display";

    private final ConfluenceRecordsParserUtils recordsParserUtils;
    private final ConfluenceContentUtils contentUtils;

    public AttachmentViewOrDownloadRecordParser(ConfluenceRecordsParserUtils recordsParserUtils,
                                                ConfluenceContentUtils contentUtils) {
        super(URI_REGEXP);

        this.recordsParserUtils = recordsParserUtils;
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData,
                                                ResponseData responseData) {
        // 1. Parse AbstractPage
        // 2. Parse Attachment
        // 3. Get Action (see getAttachmentAction)
        ImmutableList<AccessRecord> result = ImmutableList.of();

        String refererHeader = requestData.getRequestHeaderValue(REFERER_HEADER).orElse(null);
        // This is a substring match: any referer containing "display" anywhere, such as a
        // /display/SPACE/Page URL, is skipped. It also means getAttachmentAction never sees such
        // referers.
        if (refererHeader != null && refererHeader.contains(REFERER_HEADER_PAGE_DISPLAY)) {
            // requests coming from a displayed page are not handled by this parser
            return result;
        }

        // pageId and attachmentFileName are in URI
        Optional<Long> pageId = RequestUtils.parseUriParamLong(requestData.getContextPath() + URI_REGEXP,
                requestData.getUri(), "pageId");

        // version may be NOT in the request
        // This method may be invoked with null as param value
        String version = requestData.getRequestParameterValue("version").orElse(null);
        // NumberUtils.toInt returns 0 for null or non-numeric text, so a missing or malformed
        // version such as "v2" becomes 0.
        int intVersion = NumberUtils.toInt(version);

        Optional<AbstractPage> page = Optional.empty();
        if (pageId.isPresent()) {
            page = contentUtils.getAbstractPageById(pageId.get());
        }

        if (page.isPresent()) {
            // filename is in URI
            Optional<String> attachmentFilenameOptional =
                    RequestUtils.parseUriParam(requestData.getContextPath() + URI_REGEXP, requestData.getUri(),
                            ATTACHMENT_FILENAME);

            if (attachmentFilenameOptional.isPresent()) {
                // The filename from the URI goes through RequestUtils.decode before it is handed
                // on; the version is 0 when it was absent.
                result = recordsParserUtils.parseAttachmentRecords(requestData.getUserKey(),
                        requestData.getIpAddress(),
                        page.get(),
                        RequestUtils.decode(attachmentFilenameOptional.get()),
                        intVersion,
                        getAttachmentAction(requestData));
            }
        }
        return result;
    }

    /*
     * Download accept header -> DOWNLOAD
     * Referer contains "mediaviewer" -> VIEW
     * Referer contains "viewpageattachments.action" -> VIEW for image preview accept header, otherwise DOWNLOAD
     * Otherwise -> DOWNLOAD
     */
    private static Action getAttachmentAction(RequestData requestData) {
        String acceptHeader = requestData.getRequestHeaderValue(ACCEPT_HEADER).orElse(null);
        // Checked before the referer, so an exact download accept header gives DOWNLOAD even when
        // the referer points at the media viewer.
        if (ACCEPT_HEADER_DOWNLOAD.equals(acceptHeader)) {
            return Action.DOWNLOAD;
        } else {
            String refererHeader = requestData.getRequestHeaderValue(REFERER_HEADER).orElse(null);
            if (refererHeader != null) {
                // "mediaviewer" is tested before "viewpageattachments.action", so a referer
                // containing both is a VIEW whatever the accept header says.
                if (refererHeader.contains(REFERER_HEADER_PREVIEW_MEDIAVIEWER_SUBSTR)) {
                    return Action.VIEW;
                }

                if (refererHeader.contains(REFERER_HEADER_PREVIEW_SUBSTR)) {
                    return ACCEPT_HEADER_IMAGE_PREVIEW.equals(acceptHeader) ? Action.VIEW : Action.DOWNLOAD;
                }
            }
        }

        // Reached for a null referer or for one that matches neither substring; for example, a
        // direct link with no referer counts as a download.
        return Action.DOWNLOAD;
    }
}
