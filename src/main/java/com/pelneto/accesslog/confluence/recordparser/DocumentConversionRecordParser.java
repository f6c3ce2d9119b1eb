/*
 * Records a view of an attachment when a request matches the document-conversion URI pattern.
 * parse extracts the attachment id and version from named groups in that pattern, prefixed with
 * the context path, and loads the attachment. It then passes the attachment's container page, file
 * name and version to parseViewAttachmentRecords. An unknown attachment id yields an empty list.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.recordparser.UriMatchingNonHeadParser;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

public class DocumentConversionRecordParser extends UriMatchingNonHeadParser {
    private final ConfluenceRecordsParserUtils recordsParserUtils;
    private final ConfluenceContentUtils contentUtils;

    public DocumentConversionRecordParser(ConfluenceRecordsParserUtils recordsParserUtils,
                                          ConfluenceContentUtils contentUtils) {
        super(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_DOCUMENT_CONVERSION_URI);

        this.recordsParserUtils = recordsParserUtils;
        this.contentUtils = contentUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData,
                                                ResponseData responseData) {
        ImmutableList<AccessRecord> result = ImmutableList.of();

        // attachment id and version are taken from the URI
        long attachmentId = RecordParserUtils.parseOptionalValue("id",
                RequestUtils.parseUriParamLong(requestData.getContextPath()
                                .concat(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_DOCUMENT_CONVERSION_URI),
                        requestData.getUri(), "id"));
        // The version group is read as text and converted with NumberUtils.toInt, which gives 0
        // for null or non-numeric input; for example, "latest" becomes 0.
        int version = NumberUtils.toInt(RecordParserUtils.parseOptionalValue("version",
                RequestUtils.parseUriParam(requestData.getContextPath()
                                .concat(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_DOCUMENT_CONVERSION_URI),
                        requestData.getUri(), "version")));

        Optional<Attachment> attachmentOptional = contentUtils.getAttachment(attachmentId);
        if (attachmentOptional.isPresent()) {
            Attachment attachment = attachmentOptional.get();

            // The cast requires the attachment's container to be an AbstractPage; any other
            // container type throws ClassCastException. Records are built by the view-specific
            // helper, and there is no download branch here.
            result = recordsParserUtils.parseViewAttachmentRecords(requestData.getUserKey(),
                    requestData.getIpAddress(),
                    (AbstractPage) attachment.getContainer(),
                    attachment.getFileName(),
                    version);
        }

        return result;
    }
}
