/*
 * Collects the Confluence record parsers into one immutable list and exposes it through
 * getParsers, which fulfils the RecordsParserService contract. Every parser arrives by constructor
 * injection, so the class has no logic of its own beyond fixing which parsers are in that list and
 * in what order. The list covers page and export views, page source, inline comments and their
 * resolution, and attachment view, download, conversion and slide previews. It also covers several
 * REST content reads, space export, web-sudo login and dropping admin access.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.pelneto.accesslog.common.recordparser.RecordsParser;
import com.pelneto.accesslog.common.recordparser.RecordsParserService;
import com.pelneto.accesslog.confluence.recordparser.login.DropAdminAccessRecordsParser;
import com.pelneto.accesslog.confluence.recordparser.login.LoginRecordsParserForWebSudoAuthenticate;
import com.pelneto.accesslog.confluence.recordparser.rest.ChildPagesRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.CommentsOfContentRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.ContentByIdRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.ContentOfSpaceRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.ContentSearchRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.DescendantCommentsRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.GetContentRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.GetMacroBodyRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.InlineCommentRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.InlineCommentsOfContentRestViewRecordParser;
import com.pelneto.accesslog.confluence.recordparser.rest.ResolveUnresolveInlineCommentRestViewRecordParser;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ConfluenceRecordsParserService implements RecordsParserService {
    /**
     * Holds the 21 injected parsers; it is built once in the constructor and never reassigned.
     */
    private final List<RecordsParser> parsers;

    public ConfluenceRecordsParserService(ViewExportPageRecordsParser viewPageRecordsParser,
                                          ViewPageSourceRecordsParser viewPageSourceRecordsParser,
                                          InlineCommentRestViewRecordParser inlineCommentRestViewRecordParser,
                                          InlineCommentsOfContentRestViewRecordParser inlineCommentsOfContentRestViewRecordParser,
                                          ResolveUnresolveInlineCommentRestViewRecordParser resolveUnresolveInlineCommentRestViewRecordParser,
                                          AttachmentViewOrDownloadRecordParser attachmentViewOrDownloadRecordParser,
                                          WordDavPreviewRecordsParser wordDavPreviewRecordsParser,
                                          DocumentConversionRecordParser documentConversionRecordParser,
                                          ViewAttachmentSlideRecordParser viewAttachmentSlideRecordParser,
                                          DownloadPageAttachmentsRecordsParser downloadPageAttachmentsRecordsParser,
                                          ContentByIdRestViewRecordParser contentByIdRestViewRecordParser,
                                          GetMacroBodyRestViewRecordParser getMacroBodyRestViewRecordParser,
                                          GetContentRestViewRecordParser getContentRestViewRecordParser,
                                          CommentsOfContentRestViewRecordParser commentsOfContentRestViewRecordParser,
                                          ChildPagesRestViewRecordParser childPagesRestViewRecordParser,
                                          DescendantCommentsRestViewRecordParser descendantCommentsRestViewRecordParser,
                                          ContentSearchRestViewRecordParser contentSearchRestViewRecordParser,
                                          ContentOfSpaceRestViewRecordParser contentOfSpaceRestViewRecordParser,
                                          SpaceExportRecordsParser spaceExportRecordsParser,
                                          LoginRecordsParserForWebSudoAuthenticate loginRecordsParserForWebSudoAuthenticate,
                                          DropAdminAccessRecordsParser dropAdminAccessRecordsParser) {
        // Guava's ImmutableList.of throws NullPointerException if any argument is null, so a
        // missing parser makes construction fail instead of leaving a gap. The list follows the
        // parameter order except that downloadPageAttachmentsRecordsParser comes before
        // viewAttachmentSlideRecordParser. getParsers returns exactly this order, so anyone
        // relying on parser order must read it here, not from the signature. Adding a parser means
        // adding both a constructor parameter and an entry in this call.
        parsers = ImmutableList.of(viewPageRecordsParser,
                viewPageSourceRecordsParser,
                inlineCommentRestViewRecordParser,
                inlineCommentsOfContentRestViewRecordParser,
                resolveUnresolveInlineCommentRestViewRecordParser,
                attachmentViewOrDownloadRecordParser,
                wordDavPreviewRecordsParser,
                documentConversionRecordParser,
                downloadPageAttachmentsRecordsParser,
                viewAttachmentSlideRecordParser,
                contentByIdRestViewRecordParser,
                getMacroBodyRestViewRecordParser,
                getContentRestViewRecordParser,
                commentsOfContentRestViewRecordParser,
                childPagesRestViewRecordParser,
                descendantCommentsRestViewRecordParser,
                contentSearchRestViewRecordParser,
                contentOfSpaceRestViewRecordParser,
                spaceExportRecordsParser,
                loginRecordsParserForWebSudoAuthenticate,
                dropAdminAccessRecordsParser);
    }

    @Override
    public List<RecordsParser> getParsers() {
        // Returns the same immutable instance on every call. Callers cannot add, remove or reorder
        // parsers through it, and such attempts throw UnsupportedOperationException.
        return parsers;
    }
}
