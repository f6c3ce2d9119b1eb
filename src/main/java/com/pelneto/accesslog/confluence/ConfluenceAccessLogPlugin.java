/*
 * Builds the whole Confluence plug-in by hand in one constructor. It migrates the ActiveObjects
 * tables and creates the settings, upgrade, storage, writing and parsing services once. It then
 * picks the javax or jakarta front end from a flag. Requests pass through the events filter into
 * the records parser and on to the access-log writer, and the async listener writes host events
 * through that same writer. Components that do not depend on the flavor are shared by both
 * branches; the host reads the results through the getters and must call destroy() to unregister
 * the listeners and stop the executors.
 */
package com.pelneto.accesslog.confluence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.audit.api.AuditConsumer;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.api.service.content.ChildContentService;
import com.atlassian.confluence.api.service.content.ContentMacroService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pelneto.accesslog.common.SimpleAccessRecordFormatter;
import com.pelneto.accesslog.common.access.GlobalAccessServiceImpl;
import com.pelneto.accesslog.common.ao.AccessRecordEntity;
import com.pelneto.accesslog.common.ao.UpgradeAwareActiveObjects;
import com.pelneto.accesslog.common.ao.upgrade.ContentDisplayNameModelUpgradeTask;
import com.pelneto.accesslog.common.ao.upgrade.ContentDisplayNameUpgradeTask;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeService;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeTaskManager;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeTaskQueue;
import com.pelneto.accesslog.common.config.ConfigServiceImpl;
import com.pelneto.accesslog.common.data.ActiveObjectsSettingsDao;
import com.pelneto.accesslog.common.data.SettingsEntity;
import com.pelneto.accesslog.common.database.ActiveObjectsDataLayerImpl;
import com.pelneto.accesslog.common.database.DatabaseDataOptionsProvider;
import com.pelneto.accesslog.common.logwriters.AccessLogWriter;
import com.pelneto.accesslog.common.logwriters.AccessLogWriterImpl;
import com.pelneto.accesslog.common.logwriters.LogWriterFormattingUtils;
import com.pelneto.accesslog.common.recordparser.CommonRecordsParser;
import com.pelneto.accesslog.common.rest.AccessBlockingTaskProgressResourceExecutor;
import com.pelneto.accesslog.common.rest.AccessLogRestResourceExecutor;
import com.pelneto.accesslog.common.rest.ConfigRestResourceExecutor;
import com.pelneto.accesslog.common.rest.FilterDataResourceExecutor;
import com.pelneto.accesslog.common.servlet.CsvExportServletExecutor;
import com.pelneto.accesslog.common.servlet.GlobalAccessServletRedirectExecutor;
import com.pelneto.accesslog.common.servlet.IpResolver;
import com.pelneto.accesslog.common.servlet.LogViewServletExecutor;
import com.pelneto.accesslog.common.servlet.RequestUserManager;
import com.pelneto.accesslog.common.util.AccessLogClusterLockService;
import com.pelneto.accesslog.common.util.ActionAndContentTypeToUiNameUtils;
import com.pelneto.accesslog.common.util.DatabaseUtils;
import com.pelneto.accesslog.common.util.FileUtils;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.RecordApiFactory;
import com.pelneto.accesslog.common.util.ThreadPoolExecutorComponent;
import com.pelneto.accesslog.common.util.UserFriendlyUtils;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.confluence.config.ConfluenceFieldsService;
import com.pelneto.accesslog.confluence.data.ConfluenceContentTypeActionsParser;
import com.pelneto.accesslog.confluence.data.ConfluenceDefaultEventsConfigProvider;
import com.pelneto.accesslog.confluence.listener.ConfluenceAsyncEventListenerImpl;
import com.pelneto.accesslog.confluence.listener.ConfluenceSyncEventListenerImpl;
import com.pelneto.accesslog.confluence.recordparser.AttachmentViewOrDownloadRecordParser;
import com.pelneto.accesslog.confluence.recordparser.ConfluenceRecordsParserService;
import com.pelneto.accesslog.confluence.recordparser.DocumentConversionRecordParser;
import com.pelneto.accesslog.confluence.recordparser.DownloadPageAttachmentsRecordsParser;
import com.pelneto.accesslog.confluence.recordparser.SpaceExportRecordsParser;
import com.pelneto.accesslog.confluence.recordparser.ViewAttachmentSlideRecordParser;
import com.pelneto.accesslog.confluence.recordparser.ViewExportPageRecordsParser;
import com.pelneto.accesslog.confluence.recordparser.ViewPageSourceRecordsParser;
import com.pelneto.accesslog.confluence.recordparser.WordDavPreviewRecordsParser;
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
import com.pelneto.accesslog.confluence.util.ConfluenceApiContentRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceContentTypeService;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceDefaultAuditLogger;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUserPermissionsUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUserSearchUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.pelneto.accesslog.jakarta.JakartaIpResolver;
import com.pelneto.accesslog.jakarta.JakartaRequestUserManager;
import com.pelneto.accesslog.jakarta.rest.JakartaAccessBlockingTaskProgressResource;
import com.pelneto.accesslog.jakarta.rest.JakartaAccessLogRestResource;
import com.pelneto.accesslog.jakarta.rest.JakartaConfigRestResource;
import com.pelneto.accesslog.jakarta.rest.JakartaFilterDataResource;
import com.pelneto.accesslog.javax.JavaxIpResolver;
import com.pelneto.accesslog.javax.JavaxRequestUserManager;
import com.pelneto.accesslog.javax.rest.JavaxAccessBlockingTaskProgressResource;
import com.pelneto.accesslog.javax.rest.JavaxAccessLogRestResource;
import com.pelneto.accesslog.javax.rest.JavaxConfigRestResource;
import com.pelneto.accesslog.javax.rest.JavaxFilterDataResource;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the plug-in's components, as its plug-in descriptor did: each one once, from the host's
 * services. One instance serves one servlet flavor, javax or jakarta, and hands the host that
 * flavor's filter, servlets (by path) and REST resources, and its ActiveObjects upgrade tasks.
 */
public class ConfluenceAccessLogPlugin {

    /**
     * These are the keys of the servlets map. Both flavors register their view, export and status
     * servlets under these same paths, which are relative to the context path.
     */
    public static final String VIEW_PATH = "/plugins/servlet/accesslog/view";
    public static final String EXPORT_PATH = "/plugins/servlet/accesslog/export";
    public static final String STATUS_PATH = "/plugins/servlet/accesslog/status";

    /**
     * Created inline rather than taken from a host service, and handed to UpgradeService as its
     * executor; destroy() shuts it down.
     */
    private final ThreadPoolExecutorComponent upgradeExecutor = new ThreadPoolExecutorComponent();
    /**
     * The two listeners are kept only so that destroy() can unregister them.
     */
    private final ConfluenceSyncEventListenerImpl syncEventListener;
    private final ConfluenceAsyncEventListenerImpl asyncEventListener;
    /**
     * Kept as a field, unlike most of the components built here, because destroy() must shut it
     * down too.
     */
    private final ActiveObjectsDataLayerImpl dataLayer;
    /**
     * Typed Object because the javax and jakarta Filter interfaces share no supertype.
     */
    private final Object eventsFilter;
    /**
     * This field, restResources and activeObjectsUpgradeTasks all hold Guava immutable collections
     * built once in the constructor. The getters return them directly, so any attempt by a caller
     * to change them throws UnsupportedOperationException.
     */
    private final Map<String, Object> servlets;
    private final Set<Object> restResources;
    private final List<ActiveObjectsUpgradeTask> activeObjectsUpgradeTasks;

    /**
     * The jakarta flag is read only in this constructor. It chooses the IP resolver, the request
     * user manager, the events filter, the servlets and the REST resources; everything else is the
     * same for both flavors.
     */
    public ConfluenceAccessLogPlugin(boolean jakarta, ActiveObjects activeObjects, TransactionTemplate transactionTemplate,
                                     UserManager userManager, UserAccessor userAccessor, I18nResolver i18nResolver,
                                     TemplateRenderer templateRenderer, EventPublisher eventPublisher,
                                     PluginLicenseManager pluginLicenseManager, ClusterLockService clusterLockService,
                                     HttpContext httpContext, AuditConsumer auditConsumer, PageManager pageManager,
                                     AttachmentManager attachmentManager, CommentManager commentManager,
                                     SpaceManager spaceManager, PermissionManager permissionManager,
                                     ContentService contentService, ChildContentService childContentService,
                                     SpaceService spaceService, ContentMacroService contentMacroService,
                                     CQLSearchService cqlSearchService) {
        // Runs first, so that the tables for both entity classes exist and match the entities
        // before any component below reads or writes them.
        activeObjects.migrate(AccessRecordEntity.class, SettingsEntity.class);

        ConfluenceAppService appService = new ConfluenceAppService();
        UserUtils userUtils = new UserUtils(userManager);
        LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager, i18nResolver);
        ConfluenceDefaultEventsConfigProvider eventsConfigProvider = new ConfluenceDefaultEventsConfigProvider();
        ConfluenceContentTypeService contentTypeService =
                new ConfluenceContentTypeService(attachmentManager, commentManager, spaceManager);
        ActionAndContentTypeToUiNameUtils uiNameUtils =
                new ActionAndContentTypeToUiNameUtils(i18nResolver, contentTypeService);
        // Shared by the config service, which logs each settings change through it, and by the
        // access-log REST resource.
        ConfluenceDefaultAuditLogger auditLogger = new ConfluenceDefaultAuditLogger(auditConsumer, userAccessor,
                new UserFriendlyUtils(i18nResolver, eventsConfigProvider));
        // The settings DAO sits on the raw ActiveObjects rather than on the upgrade-aware wrapper
        // built below, so reading and saving settings does not pass through that wrapper.
        ConfigServiceImpl configService = new ConfigServiceImpl(new ActiveObjectsSettingsDao(activeObjects, transactionTemplate),
                eventsConfigProvider, auditLogger);

        // The task handed to UpgradeTaskManager gets the raw ActiveObjects, because access through
        // the gated wrapper is closed to it while it runs. This one UpgradeService instance is
        // shared by the wrapper, the access-log writer and the global access service.
        UpgradeService upgradeService = new UpgradeService(activeObjects, transactionTemplate,
                new AccessLogClusterLockService(clusterLockService), upgradeExecutor,
                new UpgradeTaskManager(new ContentDisplayNameUpgradeTask(activeObjects, transactionTemplate)));
        // The model-2 task only queues the ContentDisplayNameUpgradeTask class through
        // UpgradeTaskQueue. The instance that does the copying is the one registered with
        // UpgradeTaskManager above, so the queued class and the managed instance must stay the
        // same type.
        activeObjectsUpgradeTasks = ImmutableList.of(
                new ContentDisplayNameModelUpgradeTask(new UpgradeTaskQueue(transactionTemplate)));
        // From this point on, the data layer, DatabaseUtils and DatabaseDataOptionsProvider reach
        // the records only through this wrapper around upgradeService.
        UpgradeAwareActiveObjects ao = new UpgradeAwareActiveObjects(activeObjects, upgradeService);
        ConfluenceUserSearchUtils userSearchUtils = new ConfluenceUserSearchUtils(userUtils, userAccessor);
        // Stores and queries the records. It is shared by the access-log writer, the CSV export
        // and the access-log REST resource, and it is destroyed last in destroy().
        dataLayer = new ActiveObjectsDataLayerImpl(ao,
                new RecordApiFactory(contentTypeService, uiNameUtils, userManager), configService,
                transactionTemplate, userSearchUtils, new DatabaseUtils(ao), uiNameUtils);
        LogWriterFormattingUtils formattingUtils = new LogWriterFormattingUtils(userUtils);
        // One writer serves every source of records: the parser service below, the async listener,
        // the events filter of either flavor and the access-log REST resource all write through
        // it.
        AccessLogWriterImpl accessLogWriter = new AccessLogWriterImpl(appService, configService, dataLayer,
                new SimpleAccessRecordFormatter(userUtils), upgradeService, formattingUtils);

        ConfluenceContentUtils contentUtils = new ConfluenceContentUtils(pageManager, attachmentManager,
                commentManager, contentService, childContentService, spaceService, contentMacroService, spaceManager,
                cqlSearchService);
        ConfluenceRecordsParserUtils recordsParserUtils = new ConfluenceRecordsParserUtils(attachmentManager);
        ConfluenceWebRecordsParserUtils webUtils = new ConfluenceWebRecordsParserUtils(
                new ConfluenceUserPermissionsUtils(permissionManager, userAccessor, userUtils), userAccessor,
                attachmentManager);
        ConfluenceApiContentRecordsParserUtils apiUtils = new ConfluenceApiContentRecordsParserUtils(pageManager,
                commentManager, attachmentManager, contentUtils);
        // Wraps the Confluence parser set from createRecordsParserService; whichever events filter
        // is built below receives this one parser.
        CommonRecordsParser recordsParser = new CommonRecordsParser(
                createRecordsParserService(contentUtils, recordsParserUtils, webUtils, apiUtils, accessLogWriter));

        // The IP resolver and the request user manager are the only flavor-dependent objects built
        // before the final branch. The IP resolver is shared by the sync listener and the log and
        // config REST resources, and the request user manager reaches the servlets only through
        // UserRedirect.
        IpResolver ipResolver = jakarta ? new JakartaIpResolver(httpContext) : new JavaxIpResolver(httpContext);
        RequestUserManager requestUserManager = jakarta
                ? new JakartaRequestUserManager(userManager) : new JavaxRequestUserManager(userManager);
        syncEventListener = new ConfluenceSyncEventListenerImpl(eventPublisher, ipResolver);
        asyncEventListener = new ConfluenceAsyncEventListenerImpl(eventPublisher, accessLogWriter, licenseChecker,
                userAccessor);
        // Both listeners are started right after they are built, sync first; destroy() stops them
        // in the same order.
        syncEventListener.afterPropertiesSet();
        asyncEventListener.afterPropertiesSet();

        // A single UserRedirect guards the view, export and status servlets, sending anyone who is
        // not an admin to the login page.
        UserRedirect userRedirect = new UserRedirect(requestUserManager);
        // Built on upgradeService and shared by the redirect executor, which the view and export
        // servlets use, and by the task-progress REST resource.
        GlobalAccessServiceImpl accessService = new GlobalAccessServiceImpl(upgradeService);
        GlobalAccessServletRedirectExecutor accessRedirect = new GlobalAccessServletRedirectExecutor(accessService);
        LogViewServletExecutor logView = new LogViewServletExecutor(templateRenderer, userUtils, contentTypeService,
                appService, licenseChecker, new ConfluenceFieldsService(), eventsConfigProvider, userRedirect,
                accessRedirect);
        CsvExportServletExecutor csvExport = new CsvExportServletExecutor(dataLayer, i18nResolver, userUtils,
                appService, pluginLicenseManager, userRedirect, accessRedirect);
        AccessLogRestResourceExecutor logResource = new AccessLogRestResourceExecutor(dataLayer, configService,
                userUtils, auditLogger, accessLogWriter, eventsConfigProvider, ipResolver);
        // configService is passed twice, once as the ConfigService reader and once as the
        // ConfigUpdateService writer, because ConfigServiceImpl implements both.
        ConfigRestResourceExecutor configResource = new ConfigRestResourceExecutor(userUtils, new FileUtils(),
                configService, configService, transactionTemplate, new ConfluenceContentTypeActionsParser(), ipResolver);
        // The filter-data options are read through the upgrade-aware ao, the same way as the data
        // layer.
        FilterDataResourceExecutor filterResource =
                new FilterDataResourceExecutor(new DatabaseDataOptionsProvider(ao, userSearchUtils), userUtils);
        AccessBlockingTaskProgressResourceExecutor accessResource =
                new AccessBlockingTaskProgressResourceExecutor(accessService, userUtils);

        // Created once and handed only to the events filter of whichever flavor is chosen.
        ConfluenceAdditionalFilter additionalFilter = new ConfluenceAdditionalFilter();
        // Each branch assigns all three of eventsFilter, servlets and restResources, which keeps
        // these final fields definitely assigned. Any new flavor-specific component must be added
        // to both branches.
        if (jakarta) {
            eventsFilter = new com.pelneto.accesslog.jakarta.EventsFilter(userManager, recordsParser,
                    accessLogWriter, additionalFilter, pluginLicenseManager, licenseChecker);
            // ImmutableMap.of keeps this order and throws on a repeated key, so the three path
            // constants must stay distinct.
            servlets = ImmutableMap.of(
                    VIEW_PATH, new com.pelneto.accesslog.jakarta.view.LogViewServlet(logView),
                    EXPORT_PATH, new com.pelneto.accesslog.jakarta.view.CsvExportServlet(csvExport),
                    STATUS_PATH, new com.pelneto.accesslog.jakarta.servlet.confluence.ConfluenceGlobalStatusServlet(
                            userRedirect, templateRenderer));
            // One resource wraps each of the four shared executors, and all four are served as one
            // set.
            restResources = ImmutableSet.of(new JakartaAccessLogRestResource(logResource),
                    new JakartaConfigRestResource(configResource), new JakartaFilterDataResource(filterResource),
                    new JakartaAccessBlockingTaskProgressResource(accessResource));
        } else {
            // This is the same wiring as the jakarta branch, built from the javax classes.
            eventsFilter = new com.pelneto.accesslog.javax.EventsFilter(userManager, recordsParser,
                    accessLogWriter, additionalFilter, pluginLicenseManager, licenseChecker);
            servlets = ImmutableMap.of(
                    VIEW_PATH, new com.pelneto.accesslog.javax.view.LogViewServlet(logView),
                    EXPORT_PATH, new com.pelneto.accesslog.javax.view.CsvExportServlet(csvExport),
                    STATUS_PATH, new com.pelneto.accesslog.javax.servlet.confluence.ConfluenceGlobalStatusServlet(
                            userRedirect, templateRenderer));
            restResources = ImmutableSet.of(new JavaxAccessLogRestResource(logResource),
                    new JavaxConfigRestResource(configResource), new JavaxFilterDataResource(filterResource),
                    new JavaxAccessBlockingTaskProgressResource(accessResource));
        }
    }

    /** The 21 record parsers; ConfluenceRecordsParserService sets the order they are tried in. */
    public static ConfluenceRecordsParserService createRecordsParserService(ConfluenceContentUtils contentUtils,
            ConfluenceRecordsParserUtils recordsParserUtils, ConfluenceWebRecordsParserUtils webUtils,
            ConfluenceApiContentRecordsParserUtils apiUtils, AccessLogWriter accessLogWriter) {
        // Static and driven only by its arguments, so the same parser list serves both flavors.
        // The inline-comments-of-content parser is the only one given the access-log writer.
        return new ConfluenceRecordsParserService(
                new ViewExportPageRecordsParser(webUtils, contentUtils),
                new ViewPageSourceRecordsParser(webUtils, contentUtils),
                new InlineCommentRestViewRecordParser(contentUtils),
                new InlineCommentsOfContentRestViewRecordParser(apiUtils, contentUtils, accessLogWriter),
                new ResolveUnresolveInlineCommentRestViewRecordParser(contentUtils),
                new AttachmentViewOrDownloadRecordParser(recordsParserUtils, contentUtils),
                new WordDavPreviewRecordsParser(webUtils, contentUtils),
                new DocumentConversionRecordParser(recordsParserUtils, contentUtils),
                new ViewAttachmentSlideRecordParser(recordsParserUtils, contentUtils),
                new DownloadPageAttachmentsRecordsParser(webUtils, contentUtils),
                new ContentByIdRestViewRecordParser(contentUtils),
                new GetMacroBodyRestViewRecordParser(contentUtils),
                new GetContentRestViewRecordParser(contentUtils, apiUtils),
                new CommentsOfContentRestViewRecordParser(apiUtils, contentUtils),
                new ChildPagesRestViewRecordParser(contentUtils),
                new DescendantCommentsRestViewRecordParser(apiUtils, contentUtils),
                new ContentSearchRestViewRecordParser(contentUtils, apiUtils),
                new ContentOfSpaceRestViewRecordParser(apiUtils, contentUtils),
                new SpaceExportRecordsParser(contentUtils, webUtils),
                new LoginRecordsParserForWebSudoAuthenticate(webUtils),
                new DropAdminAccessRecordsParser(webUtils));
    }

    /** The flavor's EventsFilter: a javax.servlet.Filter or a jakarta.servlet.Filter. */
    public Object getEventsFilter() {
        // Fixed at construction, so every call returns the same filter object.
        return eventsFilter;
    }

    /** The flavor's servlets by their path under the context path. */
    public Map<String, Object> getServlets() {
        // The same three paths and servlet objects on every call.
        return servlets;
    }

    /** The flavor's JAX-RS resources, to be served under /rest/accesslog/1.0. */
    public Set<Object> getRestResources() {
        // The same four resource objects on every call.
        return restResources;
    }

    /** The ActiveObjects upgrade tasks, which the host runs on the plug-in's data when it starts. */
    public List<ActiveObjectsUpgradeTask> getActiveObjectsUpgradeTasks() {
        // Holds the single model-2 task built in the constructor.
        return activeObjectsUpgradeTasks;
    }

    /** Undoes the start: unregisters the listeners and stops the executors. */
    public void destroy() throws Exception {
        // The listeners go first, so that no further host events reach the writer while the
        // upgrade executor and the data layer are shut down. An exception from any of these calls
        // skips the calls after it.
        syncEventListener.destroy();
        asyncEventListener.destroy();
        upgradeExecutor.destroy();
        dataLayer.destroy();
    }
}
