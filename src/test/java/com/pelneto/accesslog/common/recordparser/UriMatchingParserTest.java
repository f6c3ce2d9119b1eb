/*
 * Checks the request filtering that the URI-matching parser base applies before its parse method
 * runs. A fixed test parser for /x/ followed by digits yields one record for every request it
 * accepts, so the record count shows whether a request got through. The cases vary status, method,
 * path and context path, and a HEAD request is tried on the page-source parser.
 */
package com.pelneto.accesslog.common.recordparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.confluence.recordparser.ViewPageSourceRecordsParser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;

import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class UriMatchingParserTest {

    private final UriMatchingParser parser = new UriMatchingParser("/x/\\d+") {
        @Override
        protected ImmutableList<AccessRecord> parse(RequestData requestData, ResponseData responseData) {
            return ImmutableList.of(AccessRecord.create(requestData.getTime(), "admin", requestData.getIpAddress(),
                    CommonContentType.ATTACHMENT, "1", "file", Action.VIEW));
        }
    };

    static RequestData request(HttpMethod method, String uri) {
        return RequestData.create(new UserKey("admin"), "127.0.0.1", DateTime.now(), method, uri, "/confluence",
                Optional.empty(), Optional.empty(), ImmutableListMultimap.of(), ImmutableListMultimap.of());
    }

    static ResponseData response(int status) {
        // Only the status varies; the other parts are null or empty.
        return ResponseData.create(status, null, ImmutableListMultimap.of());
    }

    @Test
    void acceptsOnlyItsStatusesMethodAndWholeUriUnderTheContextPath() {
        assertEquals(1, parser.parseRecords(request(HttpMethod.GET, "/confluence/x/12"), response(200)).size());
        // A 304 is accepted like a 200, and the percent-encoded path still matches, so the URI is
        // decoded before the pattern is applied.
        assertEquals(1, parser.parseRecords(request(HttpMethod.GET, "/confluence/x/%31%32"), response(304)).size());
        assertTrue(parser.parseRecords(request(HttpMethod.GET, "/confluence/x/12"), response(404)).isEmpty());
        assertTrue(parser.parseRecords(request(HttpMethod.POST, "/confluence/x/12"), response(200)).isEmpty());
        // The pattern has to match the whole path after the context path, so a trailing /edit is
        // rejected, and so is a path without /confluence.
        assertTrue(parser.parseRecords(request(HttpMethod.GET, "/confluence/x/12/edit"), response(200)).isEmpty());
        assertTrue(parser.parseRecords(request(HttpMethod.GET, "/x/12"), response(200)).isEmpty());
    }

    @Test
    void headRequestGivesNoRecordFromNonHeadParser() {
        // The parser's content lookups are never reached for a HEAD request.
        UriMatchingParser nonHead = new ViewPageSourceRecordsParser(null, null);
        assertTrue(nonHead.parseRecords(request(HttpMethod.HEAD, "/confluence/plugins/viewsource/viewpagesrc.action"),
                response(200)).isEmpty());
    }
}
