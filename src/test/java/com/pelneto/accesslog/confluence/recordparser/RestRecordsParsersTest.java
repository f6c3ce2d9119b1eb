/*
 * Runs Confluence REST calls through the fixture's parser chain and checks which seeded content
 * each call records as viewed or updated. Most requests use rest, which adds the expand parameter
 * the list and by-id parsers look for; a call without it, or with it spelled differently, yields
 * nothing. Inline comment list calls return no records and write them to the fixture's sink
 * instead, which written collects. The last test lists calls the parsers reject: unknown ids, bad
 * paging values, missing versions and anonymous users.
 */
package com.pelneto.accesslog.confluence.recordparser;

import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.COMMENTED;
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

/** The parsers of Confluence's REST calls, through the plug-in's parser chain. */
class RestRecordsParsersTest {
    /**
     * Display name of comments on report.pdf: the attachment's file name with the comment's
     * creation time.
     */
    private static final String ON_REPORT = "report.pdf (2024-05-02 09:15:00.000)";

    private final ParsersFixture fixture = new ParsersFixture();

    /** A REST call asking for the content body, as the list and by-id parsers require. */
    private static ParsersFixture.Request rest(String uri) {
        // The value must match exactly; "version, body.storage" with a space yields no record.
        return get(uri).param("expand", "version,body.storage");
    }

    private static ResponseData body(String json) {
        return ResponseData.create(200, json, ImmutableListMultimap.of());
    }

    /** The records the inline comment list parser writes itself; the chain returns none for it. */
    private List<AccessRecord> written(ParsersFixture.Request request) {
        // Cleared first because written keeps records from earlier parse calls; the copy keeps
        // this call's records when a later call clears it again.
        fixture.written.clear();
        assertTrue(fixture.parse(request).isEmpty());
        return List.copyOf(fixture.written);
    }

    @Test
    void inlineCommentIsViewedByTheIdInTheResponse() {
        // The comment must also be named by the id field of the JSON response body; a body without
        // id, or with an unknown id, gives nothing.
        assertRecord(single(fixture.parse(get("/rest/inlinecomments/1.0/comments/98765"),
                body("{\"id\":98765,\"body\":\"Looks good\"}"))),
                CommonContentType.COMMENT, "98765", COMMENTED, Action.VIEW);
    }

    @Test
    void inlineCommentsOfAPageAreWrittenNotReturned() {
        // containerId 12345 gives the page's inline comments only; footer comment 98767 is left
        // out.
        List<AccessRecord> records = written(get("/rest/inlinecomments/1.0/comments").param("containerId", "12345"));
        assertEquals(List.of("98765", "98766"), ids(records));
        assertRecord(records.get(1), CommonContentType.COMMENT, "98766", COMMENTED, Action.VIEW);
    }

    @Test
    void repliesAndAttachmentCommentsAreWrittenUnderTheirContainersName() {
        // Replies of footer comment 98767 give its one reply 98768, named after the page the
        // thread is on.
        assertRecord(single(written(get("/rest/inlinecomments/latest/comments/98767/replies"))),
                CommonContentType.COMMENT, "98768", COMMENTED, Action.VIEW);
        // Comments are listed per attachment version: version 2 holds 98770, version 1 none.
        assertRecord(single(written(get("/rest/files/1.0/files/67890/comments").param("attachmentVersion", "2"))),
                CommonContentType.COMMENT, "98770", ON_REPORT, Action.VIEW);
        assertTrue(written(get("/rest/files/1.0/files/67890/comments").param("attachmentVersion", "1")).isEmpty());
        // A comment id in the path lists that comment's replies, here 98771.
        assertRecord(single(written(get("/rest/files/1.0/files/67890/comments/98770"))),
                CommonContentType.COMMENT, "98771", ON_REPORT, Action.VIEW);
    }

    @Test
    void resolvingAnInlineCommentUpdatesIt() {
        // PUT on the resolve path is an update; the same path by GET yields nothing.
        assertRecord(single(fixture.parse(request(HttpMethod.PUT, "/rest/inlinecomments/1.0/comments/98765/resolve/true"))),
                CommonContentType.COMMENT, "98765", COMMENTED, Action.UPDATE);
    }

    @Test
    void contentByIdViewsAPageOrAComment() {
        assertRecord(single(fixture.parse(rest("/rest/api/content/12345"))),
                ConfluenceContentType.PAGE, "12345", "Release plan", Action.VIEW);
        // A trailing slash is accepted, and a comment id gives a comment record.
        assertRecord(single(fixture.parse(rest("/rest/api/content/98767/"))),
                CommonContentType.COMMENT, "98767", COMMENTED, Action.VIEW);
    }

    @Test
    void contentByIdTakesTheRequestedStatusesAndVersion() {
        // Trashed page 12349 is found only when status asks for trashed or any.
        assertTrue(fixture.parse(rest("/rest/api/content/12349")).isEmpty());
        assertEquals("Old draft", single(fixture.parse(rest("/rest/api/content/12349").param("status", "trashed")))
                .getContentDisplayName());
        assertEquals("Old draft", single(fixture.parse(rest("/rest/api/content/12349").param("status", "any")))
                .getContentDisplayName());
        // Version 2 of the four-version page is found and named by the page's title; version 9 is
        // not.
        assertEquals("Release plan", single(fixture.parse(rest("/rest/api/content/12345").param("version", "2")))
                .getContentDisplayName());
    }

    @Test
    void macroBodyIsViewedAsTheMacroOfTheContent() {
        // The record id joins content id and macro id with |, and the name is the macro's name,
        // here code.
        assertRecord(single(fixture.parse(get("/rest/api/content/12345/history/4/macro/id/3f2a-bb10"))),
                ConfluenceContentType.MACRO, "12345|3f2a-bb10", "code", Action.VIEW);
    }

    @Test
    void contentListFindsPagesBySpaceAndTitle() {
        assertRecord(single(fixture.parse(rest("/rest/api/content").param("spaceKey", "DEV")
                .param("title", "Release plan"))),
                ConfluenceContentType.PAGE, "12345", "Release plan", Action.VIEW);
        // An unknown space key yields no record.
        assertTrue(fixture.parse(rest("/rest/api/content").param("spaceKey", "NONE")).isEmpty());
    }

    @Test
    void contentListFindsBlogPostsByPostingDayAndContentByStatus() {
        // postingDay is year-month-day without padding; day 4 has no post.
        assertRecord(single(fixture.parse(rest("/rest/api/content/").param("type", "blogpost")
                .param("spaceKey", "DEV").param("postingDay", "2024-5-3"))),
                ConfluenceContentType.BLOG_POST, "22222", "Team news", Action.VIEW);
        assertTrue(fixture.parse(rest("/rest/api/content").param("type", "blogpost").param("postingDay", "2024-5-4"))
                .isEmpty());
        // status=trashed alone lists only the trashed page.
        assertEquals(List.of("12349"), ids(fixture.parse(rest("/rest/api/content").param("status", "trashed"))));
    }

    @Test
    void commentsOfContentFollowLocationAndDepth() {
        // Without depth only the top-level footer comment 98767 is recorded; depth all adds reply
        // 98768.
        List<AccessRecord> footer = fixture.parse(rest("/rest/api/content/12345/child/comment").param("location", "footer"));
        assertRecord(single(footer), CommonContentType.COMMENT, "98767", COMMENTED, Action.VIEW);
        assertEquals(List.of("98767", "98768"), ids(fixture.parse(rest("/rest/api/content/12345/child/comment")
                .param("location", "footer").param("depth", "all"))));
        assertEquals(List.of("98765", "98766"), ids(fixture.parse(rest("/rest/api/content/12345/child/comment")
                .param("location", "inline"))));
    }

    @Test
    void childPagesAreTheDirectChildrenPageByPage() {
        // Only direct children are listed, so grandchild Diagrams 12348 is left out; start=1 and
        // limit=1 skip Design and return one page.
        List<AccessRecord> children = fixture.parse(rest("/rest/api/content/12345/child/page"));
        assertEquals(List.of("12346", "12347"), ids(children));
        assertRecord(children.get(0), ConfluenceContentType.PAGE, "12346", "Design", Action.VIEW);
        assertEquals(List.of("12347"), ids(fixture.parse(rest("/rest/api/content/12345/child/page")
                .param("start", "1").param("limit", "1"))));
    }

    @Test
    void descendantCommentsIncludeReplies() {
        // Descendants come as the inline comments, then the footer comment and its reply, in that
        // order.
        List<AccessRecord> comments = fixture.parse(rest("/rest/api/content/12345/descendant/comment"));
        assertEquals(List.of("98765", "98766", "98767", "98768"), ids(comments));
        assertRecord(comments.get(3), CommonContentType.COMMENT, "98768", COMMENTED, Action.VIEW);
    }

    @Test
    void searchRecordsPagesBlogPostsAndCommentsOnly() {
        // The CQL selects pages in DEV; the trashed page is not among them.
        assertEquals(List.of("12345", "12346", "12347", "12348"),
                ids(fixture.parse(rest("/rest/api/content/search").param("cql", "space=DEV and type=page"))));
        assertRecord(single(fixture.parse(rest("/rest/api/content/search").param("cql", "type = blogpost"))),
                ConfluenceContentType.BLOG_POST, "22222", "Team news", Action.VIEW);
        List<AccessRecord> comments = fixture.parse(rest("/rest/api/content/search")
                .param("cql", "type=comment and space=DEV").param("cqlcontext", "%7B%22spaceKey%22%3A%22DEV%22%7D"));
        // Comments in DEV include those on attachment report.pdf, 98770 and 98771, named after the
        // file.
        assertEquals(List.of("98765", "98766", "98767", "98768", "98770", "98771"), ids(comments));
        assertRecord(comments.get(4), CommonContentType.COMMENT, "98770", ON_REPORT, Action.VIEW);
        // Attachments found by search are not recorded.
        assertTrue(fixture.parse(rest("/rest/api/content/search").param("cql", "type=attachment")).isEmpty());
    }

    @Test
    void spaceContentFollowsTypeAndDepth() {
        // limit 10 covers all four live pages, nested ones included; depth ROOT keeps only the
        // top-level page 12345.
        assertEquals(List.of("12345", "12346", "12347", "12348"),
                ids(fixture.parse(rest("/rest/api/space/DEV/content/page").param("limit", "10"))));
        assertEquals(List.of("12345"),
                ids(fixture.parse(rest("/rest/api/space/DEV/content/page").param("depth", "ROOT"))));
        List<AccessRecord> all = fixture.parse(rest("/rest/api/space/DEV/content"));
        // Without a type, pages come first, then the blog post.
        assertEquals(List.of("12345", "12346", "12347", "12348", "22222"), ids(all));
        assertRecord(all.get(4), ConfluenceContentType.BLOG_POST, "22222", "Team news", Action.VIEW);
    }

    @Test
    void requestsTheRestParsersRejectYieldNoRecord() {
        assertTrue(fixture.parse(get("/rest/api/content/12345").param("expand", "version, body.storage")).isEmpty());
        // A non-numeric start yields nothing rather than an error.
        assertTrue(fixture.parse(rest("/rest/api/content/12345/child/page").param("start", "x")).isEmpty());
        assertTrue(fixture.parse(get("/rest/inlinecomments/1.0/comments/98765"), body("{\"text\":\"x\"}")).isEmpty());
        assertTrue(fixture.parse(get("/rest/inlinecomments/1.0/comments/1"), body("{\"id\":1}")).isEmpty());
        assertTrue(fixture.parse(get("/rest/inlinecomments/1.0/comments/98765/resolve/true")).isEmpty());
        assertTrue(fixture.parse(rest("/rest/api/content/12345").param("version", "9")).isEmpty());
        assertTrue(fixture.parse(get("/rest/api/content/999/history/1/macro/id/3f2a-bb10")).isEmpty());
        // Only pages have child pages.
        assertTrue(fixture.parse(rest("/rest/api/content/22222/child/page")).isEmpty());
        // The REST services answer for the request's user, and anonymous users may view nothing.
        assertTrue(fixture.parse(rest("/rest/api/space/DEV/content").anonymous()).isEmpty());
    }
}
