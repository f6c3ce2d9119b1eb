/*
 * Runs the plug-in inside the example host on a free local port and exercises it over real HTTP,
 * most tests once with each servlet flavor. Each test starts a host and triggers recording through
 * requests or through events on the host's publisher. It then reads the results back through the
 * REST API, the HTML screens, the CSV export, a syslog socket or a log file, and stops the host in
 * a finally block. Records and settings show up some time after their trigger, so reads go through
 * helpers that poll for about five seconds.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.event.events.security.LoginFailedEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pelneto.accesslog.TestLicenses;
import com.pelneto.accesslog.confluence.ConfluenceAccessLogPlugin;
import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The plug-in in the example host, over HTTP, in each servlet flavor. */
class HostTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Replaced on each start and stopped in the test's finally block; the CSV test starts and
     * stops two hosts in turn.
     */
    private Host host;
    /**
     * Includes the context path; every helper prefixes its request path with it.
     */
    private String base;

    private void start(boolean jakarta, PluginLicenseManager licenseManager) throws Exception {
        int port;
        // Port 0 lets the system choose a free port, and the socket closes before the host binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = Host.start(jakarta, port, licenseManager);
        base = "http://127.0.0.1:" + port + Host.CONTEXT_PATH;
    }

    /**
     * A null user sends no Authorization header. Any other user logs in with Basic credentials
     * whose password equals the name, as in admin:admin. A non-null form goes as a URL-encoded
     * body with a matching Content-Type.
     */
    private HttpResponse<String> send(String user, String method, String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Accept", "application/json")
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        }
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Calls a path under Host.REST_PATH and requires status 200, with the body as the failure
     * message. Gson parses the body, so numbers come back as Double and objects as maps.
     */
    private Object json(String user, String method, String path, String form) throws Exception {
        HttpResponse<String> response = send(user, method, Host.REST_PATH + path, form);
        assertEquals(200, response.statusCode(), response.body());
        return new Gson().fromJson(response.body(), Object.class);
    }

    /**
     * Polls the first log page up to 50 times, 100 ms apart, until totalSize equals expected, then
     * asserts it. For 0 it usually returns on the first read, so a caller expecting nothing must
     * wait beforehand.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(int expected) throws Exception {
        Map<String, Object> log = null;
        for (int i = 0; i < 50; i++) {
            log = (Map<String, Object>) json("admin", "GET", "/log?page=1", null);
            if (((Double) log.get("totalSize")).intValue() == expected) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(expected, ((Double) log.get("totalSize")).intValue(), log.toString());
        return (List<Map<String, Object>>) log.get("accessRecordsApi");
    }

    /**
     * Joins the compared fields with '|'. String.join writes a null field as "null", as in
     * Page|Plans|Create|admin|null.
     */
    private static String row(Map<String, Object> record) {
        return String.join("|", (String) record.get("contentType"), (String) record.get("contentId"),
                (String) record.get("action"), (String) record.get("user"), (String) record.get("ipAddress"));
    }

    /**
     * Triggers the four records the tests expect: the source view of page 101 (Home), the download
     * of report.pdf, a REST read of page 102 (Plans), and the POST to doauthenticate, recorded as
     * Admin access provided.
     */
    private void recordRequests() throws Exception {
        send("admin", "GET", "/plugins/viewsource/viewpagesrc.action?pageId=101", null);
        send("admin", "GET", "/download/attachments/101/report.pdf", null);
        send("admin", "GET", "/rest/api/content/102?expand=body.storage", null);
        send("admin", "POST", "/doauthenticate.action", "password=admin");
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void requestsAreRecordedAndServedThroughRest(boolean jakarta) throws Exception {
        start(jakarta, TestLicenses.valid());
        try {
            recordRequests();
            // Sorted so the comparison does not depend on the order in which records are stored or
            // listed.
            List<String> rows = records(4).stream().map(HostTest::row).sorted().collect(Collectors.toList());
            assertEquals(List.of("Attachment|report.pdf|Download|admin|127.0.0.1", "Page|Home|View|admin|127.0.0.1",
                    "Page|Plans|View|admin|127.0.0.1", "User|admin|Admin access provided|admin|127.0.0.1"), rows);

            // The user filter matches by name and answers with the user key as id, while the IP
            // filter uses the address for both.
            assertEquals(List.of(Map.of("id", "8a7f808a1", "text", "admin")), json("admin", "GET", "/filter/USER/adm", null));
            assertEquals(List.of(Map.of("id", "127.0.0.1", "text", "127.0.0.1")),
                    json("admin", "GET", "/filter/IP_ADDRESS/127", null));
            // An empty body means no upgrade is running.
            assertEquals("", send("admin", "GET", Host.REST_PATH + "/access", null).body());

            String events = URLEncoder.encode("{\"enabledContentTypeActions\":{\"PAGE\":[\"VIEW\"]}}", StandardCharsets.UTF_8);
            // The config POST answers with a list of error messages, empty when the settings are
            // accepted. Settings take effect later, hence the poll below until retentionPeriod
            // reads 7.0, a Double from Gson.
            assertEquals(List.of(), json("admin", "POST", "/config",
                    "retentionPeriod=7&numberOfRecordsPerPage=5&syslogLevel=6&syslogFacility=1&eventsConfigMap=" + events));
            Map<?, ?> config = null;
            for (int i = 0; i < 50 && (config == null || !config.get("retentionPeriod").equals(7.0)); i++) {
                Thread.sleep(100);
                config = (Map<?, ?>) json("admin", "GET", "/config", null);
            }
            assertEquals(7.0, config.get("retentionPeriod"));
            assertEquals(Map.of("PAGE", List.of("VIEW")), config.get("enabledContentTypeActions"));
            // With writeToFile on, an unusable file path is rejected with exactly this one
            // message.
            assertEquals(List.of("Invalid log file path."), json("admin", "POST", "/config",
                    "numberOfRecordsPerPage=5&syslogLevel=6&writeToFile=true&filePath=/proc/none/access.log&eventsConfigMap="
                            + events));

            // Clearing the log leaves a single record: the deletion itself, made by admin.
            send("admin", "DELETE", Host.REST_PATH + "/log", null);
            assertEquals(List.of("Access log records|Access log|Delete|admin|127.0.0.1"),
                    records(1).stream().map(HostTest::row).collect(Collectors.toList()));
            assertEquals(1, host.auditConsumer.getEntries().size() - 1);

            // A non-administrator gets 403 from every REST endpoint and method tried here.
            for (String path : List.of("/log?page=1", "/config", "/filter/USER/adm", "/access")) {
                assertEquals(403, send("user", "GET", Host.REST_PATH + path, null).statusCode(), path);
            }
            assertEquals(403, send("user", "DELETE", Host.REST_PATH + "/log", null).statusCode());
            assertEquals(403, send("user", "POST", Host.REST_PATH + "/config", "syslogLevel=6").statusCode());
        } finally {
            host.stop();
        }
    }

    @Test
    void publishedConfluenceEventsAreRecorded() throws Exception {
        start(false, TestLicenses.valid());
        try {
            // Events published outside HTTP take the user set here and no IP address, so the
            // Create row ends in admin|null. enter(null, null) clears the user again.
            host.enter("admin", null);
            host.eventPublisher.publish(new PageCreateEvent((Page) host.content.getPageManager().getAbstractPage(102)));
            host.eventPublisher.publish(new LoginEvent("user", "127.0.0.2", "form"));
            host.enter(null, null);
            assertEquals(List.of("Page|Plans|Create|admin|null", "User|user|Login|user|127.0.0.2"),
                    records(2).stream().map(HostTest::row).sorted().collect(Collectors.toList()));
        } finally {
            host.stop();
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void nothingIsRecordedWithoutLicence(boolean jakarta) throws Exception {
        // Kept to check that starting and stopping an unlicensed host leaves the JVM-wide default
        // uncaught exception handler as it was.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        start(jakarta, new NoLicensePluginLicenseManager());
        try {
            recordRequests();
            // Gives any late record time to land, since records(0) would otherwise pass on its
            // first read.
            Thread.sleep(500);
            assertTrue(records(0).isEmpty());
        } finally {
            host.stop();
        }
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void logPageShowsTheFiltersOfItsUrlToAdministratorsOnly(boolean jakarta) throws Exception {
        start(jakarta, new NoLicensePluginLicenseManager());
        try {
            String view = ConfluenceAccessLogPlugin.VIEW_PATH;
            // %3Cunknown%3E decodes to <unknown> and a%22b to a"b, which the page must show
            // HTML-escaped; USER+ASC decodes to USER ASC.
            String page = send("admin", "GET", view + "?contentTypes=page&actions=VIEW&users=8a7f808a1&users=%3Cunknown%3E"
                    + "&ipAddresses=127.0.0.1&fromTime=1714641300000&query=a%22b&sortParams=USER+ASC", null).body();
            // Without a licence the page still renders every selected filter, plus the licence
            // error with its link.
            for (String shown : List.of("<option value=\"PAGE\" selected>Page", "<option value=\"VIEW\" selected>View",
                    "value=\"8a7f808a1\" checked>admin", "value=\"&lt;unknown&gt;\" checked>&lt;unknown&gt;",
                    "value=\"127.0.0.1\" checked>127.0.0.1", "data-time=\"1714641300000\"", "value=\"a&quot;b\"",
                    "name=\"sortParams\" value=\"USER ASC\"", "query.set('page', '1')",
                    "<p class=\"error\">Access log has no licence. <a href='/confluence/plugins/servlet/upm'>")) {
                assertTrue(page.contains(shown), shown);
            }
            // The page parameter is echoed into the page's script.
            assertTrue(send("admin", "GET", view + "?page=3", null).body().contains("query.set('page', '3')"));
            // Both an anonymous request and a non-administrator go to login, with the original
            // path and query URL-encoded into os_destination.
            for (String user : new String[]{null, "user"}) {
                HttpResponse<String> redirect = send(user, "GET", view + "?contentTypes=PAGE", null);
                assertEquals(302, redirect.statusCode());
                assertEquals(Host.CONTEXT_PATH + "/login.action?os_destination="
                        + "%2Fconfluence%2Fplugins%2Fservlet%2Faccesslog%2Fview%3FcontentTypes%3DPAGE",
                        redirect.headers().firstValue("Location").orElse(null));
            }
        } finally {
            host.stop();
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void csvExportHoldsTheFilteredRecordsInTheRequestedOrder(boolean jakarta) throws Exception {
        // Only PAGE records, sorted by display name ascending, so Home comes before Plans.
        String export = ConfluenceAccessLogPlugin.EXPORT_PATH + "?contentTypes=PAGE&sortParams=NEW_CONTENT_DISPLAY_NAME+ASC";
        start(jakarta, TestLicenses.valid());
        try {
            recordRequests();
            records(4);
            HttpResponse<String> csv = send("admin", "GET", export, null);
            // Only the fixed start of the download name is checked.
            assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename=\"Confluence-access-log-"));
            // The body begins with a byte order mark and a quoted header row. Before the
            // comparison, the regex strips each data row's leading quoted time, which varies per
            // run. The header row is left untouched because the mark comes before its first quote.
            assertEquals(List.of("\uFEFF\"Time\",\"User\",\"Ip Address\",\"Content Type\",\"Content Id\",\"Action\"",
                    "\"admin\",\"127.0.0.1\",\"Page\",\"Home\",\"View\"", "\"admin\",\"127.0.0.1\",\"Page\",\"Plans\",\"View\""),
                    csv.body().lines().map(line -> line.replaceFirst("^\"[-0-9 :.]+\",", "")).collect(Collectors.toList()));
        } finally {
            host.stop();
        }
        // A second host without a licence: the export answers with one CSV cell holding the
        // licence message.
        start(jakarta, new NoLicensePluginLicenseManager());
        try {
            assertEquals("\uFEFF\"Access log has no licence. <a href='/confluence/plugins/servlet/upm'>Get a licence</a>\"\n",
                    send("admin", "GET", export, null).body());
        } finally {
            host.stop();
        }
    }

    @Test
    void statusPageRenders() throws Exception {
        start(false, new NoLicensePluginLicenseManager());
        try {
            HttpResponse<String> status = send("admin", "GET", ConfluenceAccessLogPlugin.STATUS_PATH, null);
            assertEquals(200, status.statusCode());
            // The status page points at the REST access endpoint, which reports the upgrade task
            // and its progress.
            assertTrue(status.body().contains("rest/accesslog/1.0/access"), status.body());
        } finally {
            host.stop();
        }
    }

    /**
     * Fetches the attachment as admin with the given header name/value pairs and returns only the
     * status code; the body is discarded.
     */
    private int requestAttachment(String... headers) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/download/attachments/101/report.pdf"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .headers(headers).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void attachmentRequestsFollowTheBrowsersHeaders(boolean jakarta) throws Exception {
        start(jakarta, TestLicenses.valid());
        try {
            String mediaViewer = base + "/plugins/mediaviewer/101";
            // The three requests differ only in Referer and Accept, as a page, the media viewer
            // and a browser navigation would send them.
            assertEquals(200, requestAttachment("Referer", base + "/display/DS/Home", "Accept", "image/*"));
            requestAttachment("Referer", mediaViewer, "Accept", "image/*");
            requestAttachment("Referer", mediaViewer, "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,"
                    + "image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
            // Three requests yield only two records, one Download and one View, so how each
            // request is recorded depends on those two headers.
            assertEquals(List.of("Attachment|report.pdf|Download|admin|127.0.0.1",
                    "Attachment|report.pdf|View|admin|127.0.0.1"),
                    records(2).stream().map(HostTest::row).sorted().collect(Collectors.toList()));
        } finally {
            host.stop();
        }
    }

    @Test
    void confluenceEventsAreRecordedByTheListenersRules() throws Exception {
        start(false, TestLicenses.valid());
        try {
            host.enter("admin", null);
            Space space = host.content.getSpace("DS");
            // Draft page 103 and draft post 202 exist only so that their removal can be shown to
            // produce no record.
            Page draftPage = host.content.addPage(103, space, "Draft", null, new Date());
            draftPage.setContentStatus(ContentStatus.DRAFT);
            BlogPost draftPost = host.content.addBlogPost(202, space, "Draft post", new Date());
            draftPost.setContentStatus(ContentStatus.DRAFT);
            host.eventPublisher.publish(new PageRemoveEvent(draftPage));
            host.eventPublisher.publish(new BlogPostRemoveEvent(draftPost));
            BlogPost news = (BlogPost) host.content.getPageManager().getAbstractPage(201);
            host.eventPublisher.publish(new BlogPostRemoveEvent(news));
            Attachment attachment = host.content.getAttachment(401);
            // The same attachment as both old and new, then earlier version 402 as old; only one
            // Update row is expected from the two events.
            host.eventPublisher.publish(new GeneralAttachmentUpdateEvent(attachment, attachment));
            Attachment old = (Attachment) host.content.addVersion(attachment, 402);
            host.eventPublisher.publish(new GeneralAttachmentUpdateEvent(old, attachment));
            host.eventPublisher.publish(new LoginEvent("user", "127.0.0.2", LoginEvent.COOKIE));
            host.eventPublisher.publish(new LoginEvent("user", "127.0.0.3", LoginEvent.COOKIE));
            host.eventPublisher.publish(new LoginEvent("user", "127.0.0.4", "form"));
            // A failed login has no user, so its row shows null in the user column and the
            // attempted name as content.
            host.eventPublisher.publish(new LoginFailedEvent("nobody", "127.0.0.5"));
            host.enter(null, null);
            assertEquals(List.of("Attachment|report.pdf|Update|admin|null", "Blog post|News|Delete|admin|null",
                    "User|nobody|Failed login|null|127.0.0.5", "User|user|Login|user|127.0.0.2",
                    "User|user|Login|user|127.0.0.4"),
                    records(5).stream().map(HostTest::row).sorted().collect(Collectors.toList()));
        } finally {
            host.stop();
        }
    }

    @Test
    void trackedRecordsAreWrittenToFileAndSyslog(@TempDir Path folder) throws Exception {
        start(false, TestLicenses.valid());
        Path file = folder.resolve("logs/access.log");
        // Binds the local syslog UDP port 514 to catch what the plug-in sends; the 2 s timeout
        // turns "nothing sent" into a SocketTimeoutException.
        try (DatagramSocket syslog = new DatagramSocket(new InetSocketAddress("127.0.0.1", 514))) {
            syslog.setSoTimeout(2000);
            String events = URLEncoder.encode("{\"enabledContentTypeActions\":{\"PAGE\":[\"VIEW\"]}}", StandardCharsets.UTF_8);
            // Facility 16 and level 4 give priority 16 * 8 + 4 = 132, checked below as <132>. Only
            // PAGE VIEW is enabled.
            String output = "&syslogHost=127.0.0.1&syslogFacility=16&syslogLevel=4&filePath="
                    + URLEncoder.encode(file.toString(), StandardCharsets.UTF_8) + "&eventsConfigMap=" + events;
            configure("writeToSyslog=true&writeToFile=true" + output, true);
            // A download is not an enabled action, so only the page view after it should reach
            // syslog and the file.
            send("admin", "GET", "/download/attachments/101/report.pdf", null);
            send("admin", "GET", "/plugins/viewsource/viewpagesrc.action?pageId=101", null);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            syslog.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(message.startsWith("<132>") && message.contains(" ConfluenceAccessLog"), message);
            String view = "user=admin, ipAddress=127.0.0.1, contentType=PAGE, contentId=101, contentDisplayName=Home, action=VIEW}";
            assertTrue(message.endsWith(": AccessRecord{" + view), message);
            // No second packet may arrive within the timeout.
            assertThrows(SocketTimeoutException.class, () -> syslog.receive(packet));
            List<String> lines = Files.readAllLines(file);
            assertEquals(1, lines.size(), lines.toString());
            // The file holds exactly one line, ending with the same record text as the syslog
            // message.
            assertTrue(lines.get(0).startsWith("AccessRecord{time=") && lines.get(0).endsWith(", " + view), lines.get(0));

            // With both outputs off, the next view is still stored but sent to neither output.
            configure("writeToSyslog=false&writeToFile=false" + output, false);
            send("admin", "GET", "/plugins/viewsource/viewpagesrc.action?pageId=101", null);
            // Waits until that view has been processed, so the two checks below are not made too
            // early.
            records(2);
            assertThrows(SocketTimeoutException.class, () -> syslog.receive(packet));
            assertEquals(lines, Files.readAllLines(file));
        } finally {
            host.stop();
        }
    }

    /**
     * Posts the form with numberOfRecordsPerPage=5 in front and expects no errors. It then polls
     * /config until writeToSyslog reports the new Boolean, since settings apply some time after
     * the POST.
     */
    private void configure(String form, boolean writeToSyslog) throws Exception {
        assertEquals(List.of(), json("admin", "POST", "/config", "numberOfRecordsPerPage=5&" + form));
        Map<?, ?> config = null;
        for (int i = 0; i < 50 && (config == null || !config.get("writeToSyslog").equals(writeToSyslog)); i++) {
            Thread.sleep(100);
            config = (Map<?, ?>) json("admin", "GET", "/config", null);
        }
        assertEquals(writeToSyslog, config.get("writeToSyslog"));
    }
}
