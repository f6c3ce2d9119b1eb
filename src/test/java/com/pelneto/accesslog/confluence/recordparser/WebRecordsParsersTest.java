/*
 * Runs Confluence web action, export, download and preview requests through the fixture's parser
 * chain, and checks the content, id, name and action each records. Pages are found by pageId or by
 * space key and title, and blog posts by title plus posting day. Attachment ids join page id,
 * attachment id, version and, for slides, the slide number with |. Whether an attachment request
 * counts as a download or a view depends on its referer and accept headers, as the attachment
 * tests show. The last test lists requests the parsers reject.
 */
package com.pelneto.accesslog.confluence.recordparser;

import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.assertRecord;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.get;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.ids;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.request;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.single;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.confluence.ConfluenceContentType;
import com.google.common.collect.ImmutableListMultimap;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The parsers of Confluence's web actions and downloads, through the plug-in's parser chain. */
class WebRecordsParsersTest {
    /**
     * Referer of the page's attachment list; with it, a pdf accept header gives a download and an
     * image accept header a view.
     */
    private static final String ATTACHMENTS_PAGE = "https://wiki/confluence/pages/viewpageattachments.action?pageId=12345";

    private final ParsersFixture fixture = new ParsersFixture();

    @Test
    void pageStorageViewIsAViewAndWordOrPdfExportAnExport() {
        assertRecord(single(fixture.parse(get("/plugins/viewstorage/viewpagestorage.action").param("pageId", "12345"))),
                ConfluenceContentType.PAGE, "12345", "Release plan", Action.VIEW);
        assertRecord(single(fixture.parse(get("/spaces/flyingpdf/pdfpageexport.action").param("pageId", "12345"))),
                ConfluenceContentType.PAGE, "12345", "Release plan", Action.EXPORT);
        // pageId 22222 is a blog post, so the record type follows the content found, not the
        // action path.
        assertRecord(single(fixture.parse(get("/exportword").param("pageId", "22222"))),
                ConfluenceContentType.BLOG_POST, "22222", "Team news", Action.EXPORT);
    }

    @Test
    void pageWithoutIdIsFoundBySpaceAndTitleThenAsBlogPostOnItsPostingDay() {
        // Without pageId the page is looked up by spaceKey and title.
        assertRecord(single(fixture.parse(get("/plugins/viewstorage/viewpagestorage.action")
                .param("spaceKey", "DEV").param("title", "Notes"))),
                ConfluenceContentType.PAGE, "12347", "Notes", Action.VIEW);
        // Here postingDay uses slashes, 2024/5/3, where the REST list uses dashes.
        assertRecord(single(fixture.parse(get("/plugins/viewstorage/viewpagestorage.action")
                .param("spaceKey", "DEV").param("title", "Team news").param("postingDay", "2024/5/3"))),
                ConfluenceContentType.BLOG_POST, "22222", "Team news", Action.VIEW);
    }

    @Test
    void pageSourceViewIsAView() {
        assertRecord(single(fixture.parse(get("/plugins/viewsource/viewpagesrc.action").param("pageId", "12345"))),
                ConfluenceContentType.PAGE, "12345", "Release plan", Action.VIEW);
    }

    @Test
    void attachmentFromTheAttachmentListIsDownloadedAndFromTheMediaViewerViewed() {
        // The record id is pageId|attachmentId|version, 12345|67890|2; the attachment is found by
        // page and file name.
        assertRecord(single(fixture.parse(get("/download/attachments/12345/report.pdf").param("version", "2")
                .header("referer", ATTACHMENTS_PAGE).header("accept", "application/pdf"))),
                CommonContentType.ATTACHMENT, "12345|67890|2", "report.pdf", Action.DOWNLOAD);
        // A media viewer referer turns the same request into a view.
        assertRecord(single(fixture.parse(get("/download/attachments/12345/report.pdf").param("version", "2")
                .header("referer", "https://wiki/confluence/mediaviewer/12345"))),
                CommonContentType.ATTACHMENT, "12345|67890|2", "report.pdf", Action.VIEW);
    }

    @Test
    void attachmentActionFollowsAcceptAndRefererAndTheVersionDefaultsToTheLatest() {
        String browserPage = "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,"
                + "image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9";
        // A browser page accept header gives a download even with a media viewer referer.
        assertEquals(Action.DOWNLOAD, single(fixture.parse(get("/download/attachments/12345/report.pdf")
                .header("accept", browserPage).header("referer", "https://wiki/confluence/mediaviewer"))).getAction());
        // An image accept header gives a view even from the attachment list.
        assertEquals(Action.VIEW, single(fixture.parse(get("/download/attachments/12345/report.pdf")
                .header("accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                .header("referer", ATTACHMENTS_PAGE))).getAction());
        // An explicit older version is kept in the id.
        assertRecord(single(fixture.parse(get("/download/attachments/12345/report.pdf").param("version", "1"))),
                CommonContentType.ATTACHMENT, "12345|67890|1", "report.pdf", Action.DOWNLOAD);
        // The encoded file name is decoded to match team deck.pptx, and without a version param
        // the latest, 1, is used.
        assertRecord(single(fixture.parse(get("/download/attachments/12345/team%20deck.pptx"))),
                CommonContentType.ATTACHMENT, "12345|67892|1", "team deck.pptx", Action.DOWNLOAD);
    }

    @Test
    void officePreviewViewsTheLatestVersion() {
        // No version is given, so the id takes Plan.docx's latest version, 3.
        assertRecord(single(fixture.parse(get("/pages/worddav/preview.action")
                .param("fileName", "Plan.docx").param("pageId", "12345"))),
                CommonContentType.ATTACHMENT, "12345|67891|3", "Plan.docx", Action.VIEW);
    }

    @Test
    void documentConversionViewsTheGivenVersion() {
        // The path carries attachment id 67890, then version 1; the page id comes from the
        // attachment's page.
        assertRecord(single(fixture.parse(get("/rest/documentConversion/latest/conversion/convert/67890/1"))),
                CommonContentType.ATTACHMENT, "12345|67890|1", "report.pdf", Action.VIEW);
    }

    @Test
    void downloadingAllAttachmentsDownloadsTheLatestVersionOfEach() {
        List<AccessRecord> records = fixture.parse(get("/pages/downloadallattachments.action").param("pageId", "12345"));
        // One download per attachment, each at its latest version, in seeded order.
        assertEquals(List.of("12345|67890|2", "12345|67891|3", "12345|67892|1"), ids(records));
        assertRecord(records.get(1), CommonContentType.ATTACHMENT, "12345|67891|3", "Plan.docx", Action.DOWNLOAD);
    }

    @Test
    void slideIsDownloadedUnlessShownReadyInThePreview() {
        // slide=3 becomes a fourth id part, 12345|67892|1|3.
        ParsersFixture.Request slide = get("/plugins/servlet/pptslide").param("attachment", "team deck.pptx")
                .param("pageId", "12345").param("slide", "3").param("attachmentVer", "1");
        assertRecord(single(fixture.parse(slide)),
                CommonContentType.ATTACHMENT, "12345|67892|1|3", "team deck.pptx", Action.DOWNLOAD);
        // param and header add to the same Request, so this second call still carries the earlier
        // slide params; with ready=true and a preview referer it is a view, and the slide part
        // drops from the id.
        assertRecord(single(fixture.parse(slide.param("ready", "true")
                .header("referer", "https://wiki/confluence/pages/worddav/preview.action?pageId=12345"))),
                CommonContentType.ATTACHMENT, "12345|67892|1", "team deck.pptx", Action.VIEW);
    }

    @Test
    void spaceExportExportsTheSpace() {
        // POST with a 302 response; the record names the space by its key and ids it by space id
        // 98304.
        assertRecord(single(fixture.parse(request(HttpMethod.POST, "/spaces/doexportspace.action").param("key", "DEV"),
                ResponseData.create(302, null, ImmutableListMultimap.of()))),
                ConfluenceContentType.SPACE, "98304", "DEV", Action.EXPORT);
    }

    @Test
    void requestsTheWebParsersRejectYieldNoRecord() {
        // The space key and title fallback needs both, and /exportword has none.
        assertTrue(fixture.parse(get("/plugins/viewstorage/viewpagestorage.action").param("spaceKey", "DEV")).isEmpty());
        assertTrue(fixture.parse(get("/exportword").param("spaceKey", "DEV").param("title", "Notes")).isEmpty());
        // A blog post is found only on its posting day.
        assertTrue(fixture.parse(get("/plugins/viewstorage/viewpagestorage.action")
                .param("spaceKey", "DEV").param("title", "Team news").param("postingDay", "2024/5/4")).isEmpty());
        // Page id 999 is not seeded.
        assertTrue(fixture.parse(get("/plugins/viewsource/viewpagesrc.action").param("pageId", "999")).isEmpty());
        // Anonymous users may not view the content.
        assertTrue(fixture.parse(get("/plugins/viewsource/viewpagesrc.action").param("pageId", "12345").anonymous())
                .isEmpty());
        // Downloading all attachments is not recorded for anonymous users either.
        assertTrue(fixture.parse(get("/pages/downloadallattachments.action").param("pageId", "12345").anonymous())
                .isEmpty());
        assertTrue(fixture.parse(get("/pages/worddav/preview.action").param("fileName", "Plan.docx")
                .param("pageId", "12345").anonymous()).isEmpty());
        // Images shown on a displayed page are not downloads.
        assertTrue(fixture.parse(get("/download/attachments/12345/report.pdf")
                .header("referer", "https://wiki/confluence/display/DEV/Release+plan")).isEmpty());
        // There is no attachment named missing.pdf on the page.
        assertTrue(fixture.parse(get("/download/attachments/12345/missing.pdf")).isEmpty());
        // Office preview of team deck.pptx yields nothing, while Plan.docx above is recorded.
        assertTrue(fixture.parse(get("/pages/worddav/preview.action").param("fileName", "team deck.pptx")
                .param("pageId", "12345")).isEmpty());
        // Version 5 of report.pdf does not exist.
        assertTrue(fixture.parse(get("/rest/documentConversion/latest/conversion/convert/67890/5")).isEmpty());
        // A slide request without an attachment name yields nothing.
        assertTrue(fixture.parse(get("/plugins/servlet/pptslide").param("pageId", "12345")).isEmpty());
        // Space export takes POST only, and a known space the user may view.
        assertTrue(fixture.parse(get("/spaces/doexportspace.action").param("key", "DEV")).isEmpty());
        // The unknown space key NOPE yields nothing on the PDF space export path too.
        assertTrue(fixture.parse(request(HttpMethod.POST, "/spaces/flyingpdf/doflyingpdf.action").param("key", "NOPE"))
                .isEmpty());
        assertTrue(fixture.parse(request(HttpMethod.POST, "/spaces/doexportspace.action").param("key", "DEV")
                .anonymous()).isEmpty());
    }
}
