/*
 * Exercises the database layer end to end over an in-memory H2 database. Records go in through the
 * log writer, which applies the stored configuration. They come back through the data layer as
 * pages, as filtered and sorted lists or as a stream, with view links and display names filled in.
 * The tests also cover deletion by retention period and of all records, lookup of IP and user
 * options, and the settings, audit entries and upgrade status stored alongside. The fixture is
 * rebuilt before each test, and seed writes four records at known minutes before one fixed time.
 */
package com.pelneto.accesslog.common.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.audit.entity.AuditEntity;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.DataOption;
import com.pelneto.accesslog.common.DataOptionType;
import com.pelneto.accesslog.common.PagedAccessRecords;
import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.SimpleAccessRecordFormatter;
import com.pelneto.accesslog.common.ao.AccessRecordEntity;
import com.pelneto.accesslog.common.ao.UpgradeAwareActiveObjects;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeService;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeStatus;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeStatusDao;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeTaskManager;
import com.pelneto.accesslog.common.config.Config;
import com.pelneto.accesslog.common.config.ConfigServiceImpl;
import com.pelneto.accesslog.common.data.ActiveObjectsSettingsDao;
import com.pelneto.accesslog.common.data.SettingsEntity;
import com.pelneto.accesslog.common.logwriters.AccessLogWriterImpl;
import com.pelneto.accesslog.common.logwriters.LogWriterFormattingUtils;
import com.pelneto.accesslog.common.rest.AccessRecordApi;
import com.pelneto.accesslog.common.util.AccessLogClusterLockService;
import com.pelneto.accesslog.common.util.ActionAndContentTypeToUiNameUtils;
import com.pelneto.accesslog.common.util.DatabaseUtils;
import com.pelneto.accesslog.common.util.RecordApiFactory;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.common.util.UserFriendlyUtils;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.confluence.ConfluenceAppService;
import com.pelneto.accesslog.confluence.ConfluenceContentType;
import com.pelneto.accesslog.confluence.data.ConfluenceDefaultEventsConfigProvider;
import com.pelneto.accesslog.confluence.util.ConfluenceContentTypeService;
import com.pelneto.accesslog.confluence.util.ConfluenceDefaultAuditLogger;
import com.pelneto.accesslog.confluence.util.ConfluenceUserSearchUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ConfluenceContent;
import standin.ContentPermissionManager;
import standin.H2ActiveObjects;
import standin.H2TransactionTemplate;
import standin.LoggingAuditConsumer;
import standin.PropertiesI18nResolver;
import standin.SimpleClusterLockService;
import standin.Users;

/** Records, settings and the configuration stored over H2, wired as the plug-in wires them. */
class StorageTest {
    /**
     * Counts the databases created so far, so each test gets a fresh in-memory name and no records
     * or settings carry over between tests.
     */
    private static int databases;

    private H2ActiveObjects activeObjects;
    private final Users users = new Users();
    private final LoggingAuditConsumer auditConsumer = new LoggingAuditConsumer();
    private ConfigServiceImpl configService;
    private ActiveObjectsDataLayerImpl dataLayer;
    private AccessLogWriterImpl writer;
    private DatabaseDataOptionsProvider dataOptions;
    /**
     * One instant serves the whole test, so the minutes-ago offsets in seed and the interval
     * filters refer to the same clock.
     */
    private final DateTime now = DateTime.now();

    @BeforeEach
    void wire() {
        activeObjects = new H2ActiveObjects(H2ActiveObjects.inMemory("storage" + databases++));
        // The tables have to exist before any DAO or the writer touches them.
        activeObjects.migrate(AccessRecordEntity.class, SettingsEntity.class);
        H2TransactionTemplate transactionTemplate = new H2TransactionTemplate(activeObjects);
        // Keys differ from user names: stored records hold keys, while the API read back shows
        // names, so key-admin comes back as admin.
        users.add("key-admin", "admin", "Administrator", true);
        users.add("key-user", "user", "Plain User", false);
        PropertiesI18nResolver i18n = new PropertiesI18nResolver("/i18n/accesslog.properties");
        UserUtils userUtils = new UserUtils(users);
        ConfluenceDefaultEventsConfigProvider eventsConfig = new ConfluenceDefaultEventsConfigProvider();
        ConfluenceContentTypeService contentTypeService = new ConfluenceContentTypeService(
                new ConfluenceContent(new ContentPermissionManager(users)), null, null);
        ActionAndContentTypeToUiNameUtils uiNames = new ActionAndContentTypeToUiNameUtils(i18n, contentTypeService);
        configService = new ConfigServiceImpl(new ActiveObjectsSettingsDao(activeObjects, transactionTemplate), eventsConfig,
                new ConfluenceDefaultAuditLogger(auditConsumer, users, new UserFriendlyUtils(i18n, eventsConfig)));
        // The task manager is empty, and this service is handed both to the upgrade-aware wrapper
        // and to the writer.
        UpgradeService upgradeService = new UpgradeService(activeObjects, transactionTemplate,
                new AccessLogClusterLockService(new SimpleClusterLockService()), Executors.newSingleThreadExecutor(),
                new UpgradeTaskManager());
        UpgradeAwareActiveObjects ao = new UpgradeAwareActiveObjects(activeObjects, upgradeService);
        ConfluenceUserSearchUtils userSearch = new ConfluenceUserSearchUtils(userUtils, users);
        dataLayer = new ActiveObjectsDataLayerImpl(ao, new RecordApiFactory(contentTypeService, uiNames, users),
                configService, transactionTemplate, userSearch, new DatabaseUtils(ao), uiNames);
        writer = new AccessLogWriterImpl(new ConfluenceAppService(), configService, dataLayer,
                new SimpleAccessRecordFormatter(userUtils), upgradeService, new LogWriterFormattingUtils(userUtils));
        dataOptions = new DatabaseDataOptionsProvider(ao, userSearch);
    }

    private void write(int minutesAgo, String user, String ip, ContentType type, String name, Action action) {
        // The content id stored is the minutes-ago value as text; the API read back reports the
        // display name as its content id instead.
        writer.write(ImmutableList.of(AccessRecord.create(now.minusMinutes(minutesAgo), user, ip, type,
                String.valueOf(minutesAgo), name, action)));
    }

    /**
     * Four records, newest last: admin views page Home 5 minutes ago, user updates Plans at 4, an
     * anonymous visitor at address - views blog post News at 3, and admin exports blog post Home
     * at 2.
     */
    private void seed() {
        write(5, "key-admin", "10.0.0.1", ConfluenceContentType.PAGE, "Home", Action.VIEW);
        write(4, "key-user", "10.0.0.2", ConfluenceContentType.PAGE, "Plans", Action.UPDATE);
        write(3, null, "-", ConfluenceContentType.BLOG_POST, "News", Action.VIEW);
        write(2, "key-admin", "192.168.1.9", ConfluenceContentType.BLOG_POST, "Home", Action.EXPORT);
    }

    /**
     * Reads page 1 with up to 20 rows and renders each as contentId/user, where the user is null
     * for the anonymous record.
     */
    private List<String> names(RecordCriteria criteria, String... sort) {
        PagedAccessRecords page = dataLayer.readPagedRecords(criteria, 1,
                RequestUtils.parseSortParams(Arrays.asList(sort)), 20);
        return page.getAccessRecordsApi().stream().map(r -> r.getContentId() + "/" + r.getUser())
                .collect(Collectors.toList());
    }

    private static RecordCriteria.Builder criteria() {
        return RecordCriteria.builder();
    }

    @Test
    void recordsAreReadBackAsPages() {
        seed();
        // Four records at three a page give two pages. Page 2 starts at result 4 and, newest first
        // by default, holds only the oldest record.
        PagedAccessRecords page = dataLayer.readPagedRecords(RecordCriteria.builder().build(), 2,
                RequestUtils.parseSortParams(null), 3);
        assertEquals(4, page.getTotalSize());
        assertEquals(2, page.getLastPage());
        assertEquals(4, page.getStartResult());
        AccessRecordApi oldest = page.getAccessRecordsApi().get(0);
        assertEquals("admin", oldest.getUser());
        assertEquals("10.0.0.1", oldest.getIpAddress());
        assertEquals("Home", oldest.getContentId());
        // Action and content type come back as display names, not enum names.
        assertEquals("View", oldest.getAction());
        assertEquals("Page", oldest.getContentType());

        // Attachments no longer found link by their logged parts, also when the id has no page or version.
        write(1, "key-admin", "10.0.0.1", CommonContentType.ATTACHMENT, "report.pdf", Action.DOWNLOAD);
        writer.write(ImmutableList.of(AccessRecord.create(now, "key-admin", "10.0.0.1", CommonContentType.ATTACHMENT,
                "12|34||5", "deck.pptx", Action.DOWNLOAD)));
        // Default order is newest first, so the attachment logged now comes before the one logged
        // a minute ago.
        assertEquals(ImmutableList.of("/plugins/servlet/pptslide?attachment=deck.pptx&pageId=12&slide=5",
                "/download/attachments/unknown/report.pdf"), dataLayer.readPagedRecords(criteria()
                .setContentTypes(ImmutableList.of("ATTACHMENT")).build(), 1, RequestUtils.parseSortParams(null), 20)
                .getAccessRecordsApi().stream().map(AccessRecordApi::getContentIdViewUri).collect(Collectors.toList()));
    }

    @Test
    void filtersSearchAndSortNarrowAndOrderTheRecords() {
        seed();
        // Records at exactly both ends of the interval, 4 and 3 minutes ago, are expected back.
        assertEquals(ImmutableList.of("News/null", "Plans/user"), names(criteria()
                .setInterval(new org.joda.time.Interval(now.minusMinutes(4), now.minusMinutes(3))).build()));
        // <unknown> selects the anonymous record alongside the one by key-user.
        assertEquals(ImmutableList.of("News/null", "Plans/user"),
                names(criteria().setUsers(ImmutableList.of("key-user", "<unknown>")).build()));
        // Address - belongs to the anonymous record; sorting by user ascending puts its null user
        // before admin.
        assertEquals(ImmutableList.of("News/null", "Home/admin"),
                names(criteria().setIpAddresses(ImmutableList.of("-", "10.0.0.1")).build(), "USER ASC"));
        assertEquals(ImmutableList.of("Home/admin", "News/null"),
                names(criteria().setContentTypes(ImmutableList.of("BLOG_POST")).build()));
        // The lower-case id home matches both records named Home, the page and the blog post.
        assertEquals(ImmutableList.of("Home/admin", "Home/admin"),
                names(criteria().setContentIds(ImmutableList.of("home")).build()));
        assertEquals(ImmutableList.of("Home/admin", "Plans/user"),
                names(criteria().setActions(ImmutableList.of("EXPORT", "UPDATE")).build()));
        // The plain search text plan matches Plans.
        assertEquals(ImmutableList.of("Plans/user"), names(RecordCriteria.create("plan")));
        // The later sort key takes priority: names ascend first, and time descending only orders
        // the two Home records, 2 minutes before 5.
        assertEquals(ImmutableList.of("Home/admin", "Home/admin", "News/null", "Plans/user"),
                names(criteria().build(), "TIME DESC", "NEW_CONTENT_DISPLAY_NAME ASC"));
    }

    @Test
    void readRecordsStreamsEveryMatchInOrder() {
        seed();
        List<String> read = new ArrayList<>();
        // Records reach the callback one at a time in TIME ASC order: admin's record from 5
        // minutes ago, then the one from 2 minutes ago.
        dataLayer.readRecords(criteria().setUsers(ImmutableList.of("key-admin")).build(),
                RequestUtils.parseSortParams(ImmutableList.of("TIME ASC")), record -> read.add(record.getContentId()));
        assertEquals(ImmutableList.of("Home", "Home"), read);
    }

    @Test
    void deletesKeepTheDeleteRecordAndRecentRows() throws Exception {
        seed();
        // This record is three days old (60*24*3 minutes); the retention period of 2 is expected
        // to remove it while the minutes-old seed records stay.
        write(60 * 24 * 3, "key-user", "10.0.0.2", ConfluenceContentType.PAGE, "Old", Action.VIEW);
        Config config = configService.getConfig();
        config.setRetentionPeriod(2);
        configService.updateConfig(config, new UserKey("key-admin"), "127.0.0.1");
        // The row count is polled rather than checked the moment the call returns.
        dataLayer.deleteOldRecords();
        awaitCount(4);
        assertTrue(!names(criteria().build()).contains("Old/user"));

        // The callback writes the record of the delete itself, and that record is the only one
        // expected to remain.
        dataLayer.deleteAllRecords(() -> writer.write(ImmutableList.of(AccessRecord.create(DateTime.now(), "key-admin",
                "127.0.0.1", CommonContentType.ACCESS_LOG_PLUGIN_EVENT, "-1", "Access log", Action.DELETE))));
        awaitCount(1);
        assertEquals(ImmutableList.of("Access log/admin"), names(criteria().build()));
    }

    private void awaitCount(int expected) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about five seconds), then asserts once more so that
        // a timeout fails with the real count.
        for (int i = 0; i < 100 && activeObjects.count(AccessRecordEntity.class) != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, activeObjects.count(AccessRecordEntity.class));
    }

    @Test
    void dataOptionsFindIpsByPrefixThenSubstringAndUsersBySearch() {
        seed();
        // The prefix 10. matches two addresses; 168 is found only inside 192.168.1.9.
        assertEquals(Set.of("10.0.0.1", "10.0.0.2"), ids(dataOptions.findDataOptions(DataOptionType.IP_ADDRESS, "10.", false)));
        assertEquals(Set.of("192.168.1.9"), ids(dataOptions.findDataOptions(DataOptionType.IP_ADDRESS, "168", false)));
        write(1, "key-user", "fe80::1", ConfluenceContentType.PAGE, "Home", Action.VIEW);
        // The IPv6 address is looked up in full, with the last argument set to true.
        assertEquals(Set.of("fe80::1"), ids(dataOptions.findDataOptions(DataOptionType.IP_ADDRESS, "fe80::1", true)));
        // User options carry the user key as id, and adm finds the administrator.
        assertEquals(Set.of("key-admin"), ids(dataOptions.findDataOptions(DataOptionType.USER, "adm", false)));
    }

    private static Set<String> ids(Set<DataOption> options) {
        return options.stream().map(DataOption::getId).collect(Collectors.toSet());
    }

    @Test
    void disabledContentTypeActionIsNotStored() {
        Config config = configService.getConfig();
        // Only PAGE with VIEW is enabled. The PAGE update and the BLOG_POST view, whose type is
        // absent from the map, are dropped, so one record remains.
        config.setEnabledContentTypeActions(ImmutableMap.of("PAGE", ImmutableList.of(Action.VIEW)));
        configService.updateConfig(config, new UserKey("key-admin"), "127.0.0.1");
        write(1, "key-admin", "10.0.0.1", ConfluenceContentType.PAGE, "Home", Action.UPDATE);
        write(1, "key-admin", "10.0.0.1", ConfluenceContentType.BLOG_POST, "News", Action.VIEW);
        write(1, "key-admin", "10.0.0.1", ConfluenceContentType.PAGE, "Home", Action.VIEW);
        assertEquals(ImmutableList.of("Home/admin"), names(criteria().build()));
    }

    @Test
    void savedConfigIsReadBackAndAudited() {
        // A fresh store starts with a retention period of 0.
        assertEquals(0, configService.getConfig().getRetentionPeriod());
        assertTrue(configService.getConfig().getNumberOfRecordsPerPage() > 0);
        Config config = configService.getConfig();
        config.setRetentionPeriod(30);
        configService.updateConfig(config, new UserKey("key-admin"), "127.0.0.1");

        // A second service over the same tables, with no audit logger, shows that the values were
        // persisted and are not only held by the first service.
        Config readBack = new ConfigServiceImpl(new ActiveObjectsSettingsDao(activeObjects,
                new H2TransactionTemplate(activeObjects)), new ConfluenceDefaultEventsConfigProvider(), null).getConfig();
        assertEquals(30, readBack.getRetentionPeriod());
        assertEquals(configService.getConfig().getEnabledContentTypeActions(), readBack.getEnabledContentTypeActions());

        AuditEntity entry = auditConsumer.getEntries().get(0);
        ChangedValue changed = entry.getChangedValues().get(0);
        // The audit entry shows the old retention period of 0 as unlimited.
        assertEquals("unlimited", changed.getFrom());
        assertEquals("30", changed.getTo());
    }

    @Test
    void upgradeStatusIsReadBack() {
        UpgradeStatusDao dao = new UpgradeStatusDao(activeObjects, new H2TransactionTemplate(activeObjects));
        // Nothing is stored before the first save, so load returns null.
        assertNull(dao.load());
        dao.save(new UpgradeStatus(ImmutableList.of("task"), true, 0.5));
        // A new DAO reads back the queue, the running flag and the progress exactly.
        UpgradeStatus status = new UpgradeStatusDao(activeObjects, new H2TransactionTemplate(activeObjects)).load();
        assertEquals(ImmutableList.of("task"), status.getQueued());
        assertTrue(status.isRunning());
        assertEquals(0.5, status.currentProgress());
    }
}
