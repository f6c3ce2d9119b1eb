/*
 * Builds the plug-in's record parser chain over an in-memory Confluence model seeded with two
 * users and the content listed on the class. It also gives tests small helpers to build requests,
 * run them through the chain and check the records. Each instance seeds and registers its own
 * model, so tests that create a fresh fixture share neither content nor written records. Requests
 * are built with the mutable Request builder and passed to parse, which calls
 * CommonRecordsParser.parseRecords; results are checked with single, ids and assertRecord. Records
 * a parser writes itself land in written instead of the returned list.
 */
package com.pelneto.accesslog.confluence.recordparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.internal.pages.PageManagerInternal;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.CommonRecordsParser;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.confluence.ConfluenceAccessLogPlugin;
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUserPermissionsUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.google.common.collect.ImmutableListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

import standin.ConfluenceContent;
import standin.ContentPermissionManager;
import standin.Users;

/**
 * The record parsers wired as the plug-in wires them, over seeded Confluence content: space DEV (98304) with page
 * "Release plan" (12345, version 4, children "Design" 12346 with "Diagrams" 12348, and "Notes" 12347), a trashed
 * page 12349, blog post "Team news" (22222, 2024-05-03), comments on the page (inline 98765 and 98766, footer
 * 98767 with reply 98768, all 2024-05-02 09:15), attachments report.pdf (67890, version 2), Plan.docx (67891,
 * version 3) and "team deck.pptx" (67892), a comment 98770 on report.pdf version 2 with reply 98771, and macro
 * "code" (3f2a-bb10) in the page's version 4.
 */
final class ParsersFixture {
    /**
     * Prefixed to every request URI and also passed as the context path, so parsers see for
     * example /confluence/exportword.
     */
    static final String CONTEXT = "/confluence";
    static final String USER_KEY = "ff8080817b5b5a3a017b5b5a4a3a0001";
    static final String ADMIN_KEY = "ff8080817b5b5a3a017b5b5a4a3a0002";
    static final String IP = "10.0.0.5";
    /**
     * Display name the tests expect for comments on the page: its title plus the comment's
     * creation time, which is the same for all four seeded page comments.
     */
    static final String COMMENTED = "Release plan (2024-05-02 09:15:00.000)";

    final Users users = new Users();
    final ContentPermissionManager permissionManager = new ContentPermissionManager(users);
    final ConfluenceContent content = new ConfluenceContent(permissionManager);
    /**
     * Filled by the sink the service is created with; it accumulates across parse calls, so
     * callers clear it before a check.
     */
    final List<AccessRecord> written = new ArrayList<>();
    final ConfluenceRecordsParserService service;
    final CommonRecordsParser parser;

    ParsersFixture() {
        // The two users records are keyed to: USER_KEY for ordinary requests and ADMIN_KEY in the
        // admin access tests.
        users.add(USER_KEY, "user", "User", false);
        users.add(ADMIN_KEY, "admin", "Administrator", true);
        // Content is seeded before registration with ComponentLocator, so components looked up
        // through the locator find the users and the seeded content.
        seed();
        ComponentLocator.register(UserAccessor.class, users);
        ComponentLocator.register(PageManagerInternal.class, content);
        // Reset after registration so no authenticated user from an earlier fixture remains on the
        // thread.
        AuthenticatedUserThreadLocal.reset();

        PageManager pageManager = content.getPageManager();
        CommentManager commentManager = content.getCommentManager();
        // The one content model fills every content collaborator slot, so all lookups see the same
        // seeded data.
        ConfluenceContentUtils contentUtils = new ConfluenceContentUtils(pageManager, content, commentManager,
                content, content, content, content, content, content);
        ConfluenceRecordsParserUtils recordsUtils = new ConfluenceRecordsParserUtils(content);
        ConfluenceWebRecordsParserUtils webUtils = new ConfluenceWebRecordsParserUtils(
                new ConfluenceUserPermissionsUtils(permissionManager, users, new UserUtils(users)),
                users, content);
        ConfluenceApiContentRecordsParserUtils apiUtils =
                new ConfluenceApiContentRecordsParserUtils(pageManager, commentManager, content, contentUtils);
        // written::addAll is the sink for records that parsers write instead of returning, as the
        // inline comment list parser does.
        service = ConfluenceAccessLogPlugin.createRecordsParserService(contentUtils, recordsUtils, webUtils, apiUtils,
                written::addAll);
        parser = new CommonRecordsParser(service);
    }

    private void seed() {
        Space dev = content.addSpace(98304, "DEV", "Development");
        Page releasePlan = content.addPage(12345, dev, "Release plan", null, at(2024, 5, 1, 10, 0));
        // Three earlier versions, 12341 to 12343, make the current page version 4, which the macro
        // at version 4 and the version=2 lookup rely on.
        for (long historicalId = 12341; historicalId <= 12343; historicalId++) {
            content.addVersion(releasePlan, historicalId);
        }
        Page design = content.addPage(12346, dev, "Design", releasePlan, at(2024, 5, 1, 11, 0));
        content.addPage(12347, dev, "Notes", releasePlan, at(2024, 5, 1, 12, 0));
        content.addPage(12348, dev, "Diagrams", design, at(2024, 5, 1, 13, 0));
        // Trashed, so lookups without a status skip it and only status=trashed or any finds it.
        content.addPage(12349, dev, "Old draft", null, at(2024, 4, 1, 9, 0)).setContentStatus(ContentStatus.TRASHED);
        content.addBlogPost(22222, dev, "Team news", at(2024, 5, 3, 8, 0));

        // Same creation time for every comment, matching the time in COMMENTED and in the
        // attachment comment name.
        content.addComment(98765, releasePlan, ConfluenceContent.LOCATION_INLINE, at(2024, 5, 2, 9, 15));
        content.addComment(98766, releasePlan, ConfluenceContent.LOCATION_INLINE, at(2024, 5, 2, 9, 15));
        Comment footer = content.addComment(98767, releasePlan, ConfluenceContent.LOCATION_FOOTER, at(2024, 5, 2, 9, 15));
        content.addReply(98768, footer, at(2024, 5, 2, 9, 15));

        Attachment report = content.addAttachment(67890, releasePlan, "report.pdf", at(2024, 5, 1, 10, 5));
        // One older version makes report.pdf version 2; Plan.docx gets two and is version 3, and
        // team deck.pptx gets none, staying at version 1.
        content.addVersion(report, 67880);
        Attachment plan = content.addAttachment(67891, releasePlan, "Plan.docx", at(2024, 5, 1, 10, 6));
        content.addVersion(plan, 67881);
        content.addVersion(plan, 67882);
        content.addAttachment(67892, releasePlan, "team deck.pptx", at(2024, 5, 1, 10, 7));
        // Comment on the attachment itself, so its record is named after report.pdf rather than
        // the page.
        Comment onReport = content.addComment(98770, report, ConfluenceContent.LOCATION_FOOTER, at(2024, 5, 2, 9, 15));
        content.addReply(98771, onReport, at(2024, 5, 2, 9, 15));

        content.addMacro(releasePlan, 4, "3f2a-bb10", "code", "System.out.println(1);");
    }

    /**
     * Joda months are 1-based, so at(2024, 5, 3, 8, 0) is 3 May 2024 08:00 in the default time
     * zone.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        return new DateTime(year, month, day, hour, minute).toDate();
    }

    /** What the plug-in's recording path gets for the request with a 200 response without body or headers. */
    List<AccessRecord> parse(Request request) {
        return parse(request, ResponseData.create(200, null, ImmutableListMultimap.of()));
    }

    /**
     * Builds the request anew on each call, so a Request can be parsed, changed with param or
     * header and parsed again.
     */
    List<AccessRecord> parse(Request request, ResponseData response) {
        return parser.parseRecords(request.build(), response);
    }

    static Request get(String uri) {
        return new Request(HttpMethod.GET, uri);
    }

    static Request request(HttpMethod method, String uri) {
        return new Request(method, uri);
    }

    /** Checks one record, made for the fixture's user and IP address unless {@code user} says otherwise. */
    static void assertRecord(AccessRecord record, ContentType type, String id, String name, Action action) {
        assertRecord(record, USER_KEY, type, id, name, action);
    }

    static void assertRecord(AccessRecord record, String user, ContentType type, String id, String name,
            Action action) {
        // Compared as one list so a failure shows all six fields at once; a null user expects a
        // record without a user key.
        assertEquals(Arrays.asList(user, IP, type, id, name, action), Arrays.asList(record.getUser(), record.getIpAddress(),
                record.getContentType(), record.getContentId(), record.getContentDisplayName(), record.getAction()));
    }

    /** The only record of the list. */
    static AccessRecord single(List<AccessRecord> records) {
        // The message supplier lists the records only when the count is not 1.
        assertEquals(1, records.size(), () -> "records: " + records);
        return records.get(0);
    }

    /** The content ids of the records, in order. */
    static List<String> ids(List<AccessRecord> records) {
        // Stream.toList gives an unmodifiable list and keeps null ids as nulls.
        return records.stream().map(AccessRecord::getContentId).toList();
    }

    /** A request under {@link #CONTEXT} as the filter builds it, by the fixture's user unless made anonymous. */
    static final class Request {
        private final HttpMethod method;
        private final String uri;
        /**
         * Every request is by USER_KEY unless anonymous sets this to null.
         */
        private UserKey user = new UserKey(USER_KEY);
        /**
         * Builders accumulate: param and header add values and never replace, so a repeated name
         * gives several values.
         */
        private final ImmutableListMultimap.Builder<String, String> params = ImmutableListMultimap.builder();
        private final ImmutableListMultimap.Builder<String, String> headers = ImmutableListMultimap.builder();

        private Request(HttpMethod method, String uri) {
            this.method = method;
            this.uri = uri;
        }

        Request param(String name, String value) {
            params.put(name, value);
            return this;
        }

        Request header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        Request anonymous() {
            user = null;
            return this;
        }

        RequestData build() {
            // The URI gets the context prefix, the time is now, and params and headers are
            // snapshots of the builders at this call.
            return RequestData.create(user, IP, DateTime.now(), method, CONTEXT + uri, CONTEXT, Optional.empty(),
                    Optional.empty(), params.build(), headers.build());
        }
    }
}
