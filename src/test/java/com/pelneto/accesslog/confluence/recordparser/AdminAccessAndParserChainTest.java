/*
 * Checks that admin access (web sudo) requests become user events named by the response's
 * X-AUSERNAME header, and keyed by that user when one exists. Requests with another status,
 * method, path or header set yield nothing. The chain also stops at the first parser that returns
 * records. Each test builds its own ParsersFixture, so the seeded users admin and user are known
 * by key.
 */
package com.pelneto.accesslog.confluence.recordparser;

import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.ADMIN_KEY;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.assertRecord;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.get;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.request;
import static com.pelneto.accesslog.confluence.recordparser.ParsersFixture.single;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.CommonRecordsParser;
import com.pelneto.accesslog.common.recordparser.RecordsParser;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.confluence.ConfluenceContentType;
import com.google.common.collect.ImmutableListMultimap;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Admin access (web sudo) records, which name the user from the response, and the order of the parser chain. */
class AdminAccessAndParserChainTest {
    /**
     * Reused by several tests and never changed, since param, header or anonymous would alter it
     * for every later test.
     */
    private static final ParsersFixture.Request AUTHENTICATE = request(HttpMethod.POST, "/doauthenticate.action");

    private final ParsersFixture fixture = new ParsersFixture();

    /**
     * Takes headers as name, value pairs, so response(302, "X-AUSERNAME", "admin") gives one
     * header; an odd count makes headers[i + 1] throw ArrayIndexOutOfBoundsException. The body is
     * left null.
     */
    private static ResponseData response(int status, String... headers) {
        ImmutableListMultimap.Builder<String, String> builder = ImmutableListMultimap.builder();
        for (int i = 0; i < headers.length; i += 2) {
            builder.put(headers[i], headers[i + 1]);
        }
        return ResponseData.create(status, null, builder.build());
    }

    @Test
    void webSudoAuthenticationIsGrantedOnRedirectAndFailedOtherwise() {
        // Same request and header; only the status decides the action: 302 means granted, 200
        // means failed.
        assertRecord(single(fixture.parse(AUTHENTICATE, response(302, "X-AUSERNAME", "admin"))), ADMIN_KEY,
                CommonContentType.USER_EVENT, ADMIN_KEY, "admin", Action.ADMIN_ACCESS_PROVIDED_TO_USER);
        assertRecord(single(fixture.parse(AUTHENTICATE, response(200, "X-AUSERNAME", "admin"))), ADMIN_KEY,
                CommonContentType.USER_EVENT, ADMIN_KEY, "admin", Action.ADMIN_ACCESS_PROVISION_TO_USER_FAILED);
        // A name that no user has is still recorded, without a key.
        assertRecord(single(fixture.parse(AUTHENTICATE, response(302, "X-AUSERNAME", "ghost"))), null,
                CommonContentType.USER_EVENT, null, "ghost", Action.ADMIN_ACCESS_PROVIDED_TO_USER);
    }

    @Test
    void droppingAdminAccessIsRecordedForTheNamedUser() {
        // The response carries both the web sudo header and the user name; the rejected cases
        // below vary the path and method.
        assertRecord(single(fixture.parse(get("/ajax/dropauthentication.action"),
                response(200, "X-Atlassian-WebSudo", "Require-Authentication", "X-AUSERNAME", "admin"))), ADMIN_KEY,
                CommonContentType.USER_EVENT, ADMIN_KEY, "admin", Action.ADMIN_ACCESS_REMOVED_FOR_USER);
    }

    @Test
    void requestsTheAdminAccessParsersRejectYieldNoRecord() {
        // 304 is neither the granted nor the failed status, so no record.
        assertTrue(fixture.parse(AUTHENTICATE, response(304, "X-AUSERNAME", "admin")).isEmpty());
        // Authentication by GET is rejected even with a redirect.
        assertTrue(fixture.parse(get("/doauthenticate.action"), response(302, "X-AUSERNAME", "admin")).isEmpty());
        // Without the /ajax prefix and the web sudo header the drop is not recognised.
        assertTrue(fixture.parse(get("/dropauthentication.action"), response(200, "X-AUSERNAME", "admin")).isEmpty());
        // The drop with the right headers is still rejected when sent by POST.
        assertTrue(fixture.parse(request(HttpMethod.POST, "/ajax/dropauthentication.action"),
                response(200, "X-Atlassian-WebSudo", "Require-Authentication", "X-AUSERNAME", "admin")).isEmpty());
    }

    @Test
    void firstParserThatYieldsRecordsWins() {
        // The page storage parser yields nothing for a page source view and the next one is asked; the record of
        // the first parser that yields one is not joined by those of the parsers after it.
        List<RecordsParser> parsers = fixture.service.getParsers();
        // Parser 1 appears twice: if the chain joined the results of all parsers, the second copy
        // would add a second record and single would fail.
        CommonRecordsParser chain = new CommonRecordsParser(() -> List.of(parsers.get(0), parsers.get(1), parsers.get(1)));
        assertRecord(single(chain.parseRecords(get("/plugins/viewsource/viewpagesrc.action").param("pageId", "12345")
                .build(), response(200))), ConfluenceContentType.PAGE, "12345", "Release plan", Action.VIEW);
    }
}
