/*
 * Drives a data upgrade end to end. The test writes two records straight into a shared in-memory
 * database at model version 1 and starts the host on it. While it holds the upgrade's cluster
 * lock, it checks that the screens redirect to the status page and that REST reports a pending
 * task. After releasing the lock it polls until the task is gone, then reads the records back
 * through REST, the view and the export. A second start on the same database must leave no upgrade
 * status stored.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.pelneto.accesslog.TestLicenses;
import com.pelneto.accesslog.common.ao.AccessRecordEntity;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeStatusDao;
import com.pelneto.accesslog.common.data.SettingsEntity;
import com.pelneto.accesslog.confluence.ConfluenceAccessLogPlugin;
import com.google.gson.Gson;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The data upgrade of records stored by the older data model, through the example host. It runs
 * before the other test classes (junit-platform.properties): UpgradeService's completed flag is
 * static and, once a plug-in in this JVM has found no upgrade pending, no later one looks again.
 */
@Order(1)
class DatabaseUpgradeTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * A named in-memory database used by the test's own ActiveObjects and by both host starts, so
     * the rows written here are the ones the host upgrades.
     */
    private static final String DATABASE = H2ActiveObjects.inMemory("upgrade");

    private String base;

    /**
     * Binding port 0 lets the system choose a free port; the socket closes before the host binds
     * that port.
     */
    private Host start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port + Host.CONTEXT_PATH;
        return Host.start(false, port, TestLicenses.valid(), DATABASE);
    }

    private HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Expects a 302 whose Location path is the plug-in's status page; the requested path serves as
     * the assertion message.
     */
    private void assertRedirectedToStatus(String path) throws Exception {
        HttpResponse<String> response = get(path);
        assertEquals(302, response.statusCode(), path);
        assertEquals(Host.CONTEXT_PATH + ConfluenceAccessLogPlugin.STATUS_PATH,
                URI.create(response.headers().firstValue("Location").orElseThrow()).getPath(), path);
    }

    private static void writeOldRecord(ActiveObjects ao, String contentId, String name) {
        // Writes a row in the older shape: a user key instead of a name, and a numeric content id
        // with its display name in a separate column.
        ao.create(AccessRecordEntity.class, Map.of("TIME", 1714641300000L, "USER", "8a7f808a1", "IP_ADDRESS",
                "10.0.0.1", "CONTENT_TYPE", "PAGE", "CONTENT_ID", contentId, "CONTENT_DISPLAY_NAME", name, "ACTION", "VIEW"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void oldRecordsAreUpgradedInTheBackgroundWhileTheScreensWait() throws Exception {
        H2ActiveObjects ao = new H2ActiveObjects(DATABASE);
        ao.migrate(AccessRecordEntity.class, SettingsEntity.class);
        // A no-op task at model version 1, so the database is at that version before the old rows
        // go in and the host has an upgrade to run.
        ao.upgrade(List.of(new ActiveObjectsUpgradeTask() {
            @Override
            public ModelVersion getModelVersion() {
                return ModelVersion.valueOf("1");
            }

            @Override
            public void upgrade(ModelVersion currentVersion, ActiveObjects activeObjects) {
            }
        }));
        writeOldRecord(ao, "101", "Home");
        writeOldRecord(ao, "102", "Plans");
        UpgradeStatusDao upgradeStatus = new UpgradeStatusDao(ao, new H2TransactionTemplate(ao));

        Host host = start();
        try {
            // The test expects the upgrade to wait for this lock, so holding it keeps the pending
            // state visible to the three requests below.
            Lock lock = host.clusterLockService.getLockForName("com.pelneto.accesslog.locks.UpgradeTaskLock");
            lock.lock();
            try {
                assertRedirectedToStatus(ConfluenceAccessLogPlugin.VIEW_PATH);
                assertRedirectedToStatus(ConfluenceAccessLogPlugin.EXPORT_PATH);
                // Gson reads JSON numbers as Double, hence 0.0 for zero progress.
                assertEquals(Map.of("taskName", "Access log upgrade task", "progress", 0.0),
                        new Gson().fromJson(get(Host.REST_PATH + "/access").body(), Map.class));
                // Published while the upgrade waits; the log check below lists only the two
                // upgraded records, so this login is expected to go unrecorded.
                host.eventPublisher.publish(new LoginEvent("user", "127.0.0.2", "form"));
            } finally {
                lock.unlock();
            }
            // Polls up to 50 times, 100 ms apart, until the access endpoint answers with an empty
            // body, which is what it returns when no upgrade is running.
            for (int i = 0; i < 50 && !get(Host.REST_PATH + "/access").body().isEmpty(); i++) {
                Thread.sleep(100);
            }
            // No upgrade status remains stored once the task has ended.
            assertNull(upgradeStatus.load());
            Map<String, Object> log = new Gson().fromJson(get(Host.REST_PATH + "/log?page=1").body(), Map.class);
            // After the upgrade, the contentId field carries the display names Home and Plans, not
            // the numeric ids 101 and 102.
            assertEquals(List.of("Home", "Plans"), ((List<Map<String, Object>>) log.get("accessRecordsApi")).stream()
                    .map(record -> record.get("contentId")).sorted().collect(Collectors.toList()));
            assertEquals(200, get(ConfluenceAccessLogPlugin.VIEW_PATH).statusCode());
            // The export holds the upgraded display name as a quoted CSV value.
            assertTrue(get(ConfluenceAccessLogPlugin.EXPORT_PATH).body().contains("\"Plans\""));
        } finally {
            host.stop();
        }

        // The database is now at the current model version: a new start queues nothing.
        host = start();
        try {
            assertNull(upgradeStatus.load());
        } finally {
            host.stop();
        }
    }
}
