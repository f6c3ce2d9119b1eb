/*
 * Records an attachment view for Word and Excel preview requests. parse checks the fileName
 * parameter first, then parses pageId. It looks up the named attachment on that page before
 * building the records.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.recordparser.UriMatchingNonHeadParser;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

/**
 * This class represents a parser that can parse attachment view events from Confluence Server given request data and parses
 * attachment preview like requests specified as:
 * <pre>
 * /pages/worddav/preview.action?pageId=[PAGE_ID]&fileName=[ATTACHMENT_FILENAME]
 * </pre>
 */
public class WordDavPreviewRecordsParser extends UriMatchingNonHeadParser {
  
  /**
   * The whole name must match, case-sensitively: "plan.docx" and "data.xls" pass, while
   * "plan.DOCX" or "plan.pdf" do not.
   */
  private static final String REGEX_ATTACHMENT_FILENAME = ".*\\.(docx?|xlsx?)";

  private static final String PARAM_FILENAME = "fileName";
  
  private final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils;

  private final ConfluenceContentUtils contentUtils;

  public WordDavPreviewRecordsParser(final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils,
      final ConfluenceContentUtils contentUtils) {
    super("/pages/worddav/preview.action");
    this.confluenceWebRecordsParserUtils = confluenceWebRecordsParserUtils;
    this.contentUtils = contentUtils;
  }

  @Override
  protected ImmutableList<AccessRecord> parse(final RequestData requestData, final ResponseData responseData) {
    ImmutableList<AccessRecord> result = ImmutableList.of();
    
    // returns empty list if request doesn't meet the expected format
    String filename = RecordParserUtils.parseOptionalValue(PARAM_FILENAME, requestData.getRequestParameterValue(PARAM_FILENAME));
    // Checked before pageId is read, so a name that is not Word or Excel ends parsing with no
    // lookup at all.
    if (filename == null || !filename.matches(REGEX_ATTACHMENT_FILENAME)) {
      return result;
    }
    String pageIdStr = RecordParserUtils.parseOptionalValue("pageId", requestData.getRequestParameterValue("pageId"));
    // A non-numeric pageId gives null, and the empty result is returned unchanged.
    Long pageId = pageIdStr != null ? Longs.tryParse(pageIdStr) : null;
    if (pageId != null) {
        // When getAttachment finds nothing, null is passed to the builder, so its handling of null
        // decides the result.
        result = confluenceWebRecordsParserUtils.parseViewAttachmentRecords(requestData.getUserKey(),
                requestData.getIpAddress(), contentUtils.getAttachment(pageId, filename).orElse(null));
    }
    return result;
  }

}
