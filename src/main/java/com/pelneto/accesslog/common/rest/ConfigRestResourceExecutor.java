/*
 * Handles admin-only REST operations for reading and replacing the plugin configuration. getConfig
 * loads the current Config and rewrites its content-type/action map into the UI form before
 * returning it. setConfig builds a new Config from the request fields, converts the events map
 * JSON from its UI form, and validates the result. Only when validation passes does it queue the
 * update on a single background thread, which runs it inside a transaction. The response carries
 * the error list at once, without waiting for the update to finish. Non-admins receive 403.
 */
package com.pelneto.accesslog.common.rest;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.config.Config;
import com.pelneto.accesslog.common.config.ConfigService;
import com.pelneto.accesslog.common.config.ConfigUpdateService;
import com.pelneto.accesslog.common.eventsconfig.ContentTypeActionsParser;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.servlet.IpResolver;
import com.pelneto.accesslog.common.util.FileUtils;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConfigRestResourceExecutor {
    private static final FormattingLogger log = FormattingLogger.getLogger(ConfigRestResourceExecutor.class);
    private final UserUtils userUtils;
    private final FileUtils fileUtils;
    private final ConfigService configService;
    private final ConfigUpdateService configUpdateService;
    /**
     * A single worker thread runs queued config updates one at a time, in the order they were
     * submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final TransactionTemplate transactionTemplate;
    private final ContentTypeActionsParser contentTypeActionsParser;
    private final IpResolver ipResolver;

    public ConfigRestResourceExecutor(UserUtils userUtils, FileUtils fileUtils, ConfigService configService,
                                      ConfigUpdateService configUpdateService, TransactionTemplate transactionTemplate,
                                      ContentTypeActionsParser contentTypeActionsParser, IpResolver ipResolver) {
        this.userUtils = userUtils;
        this.fileUtils = fileUtils;
        this.configService = configService;
        this.configUpdateService = configUpdateService;
        this.transactionTemplate = transactionTemplate;
        this.contentTypeActionsParser = contentTypeActionsParser;
        this.ipResolver = ipResolver;
    }

    public ServiceResponse getConfig() {
        if (!userUtils.isAdmin()) {
            log.error("User %s is not authorized to view configuration.", userUtils.getRemoteUserKey().getStringValue());
            return ServiceResponse.serverError().status(403).build();
        }

        Config config = configService.getConfig();
        // The map is converted in place on the Config object returned by configService before that
        // object is sent back.
        config.setEnabledContentTypeActions(
                contentTypeActionsParser.parseContentTypeActionsMapForUI(config.getEnabledContentTypeActions())
        );
        log.debug("Loaded config %s", config);
        return ServiceResponse.ok(config).build();
    }

    public ServiceResponse setConfig(int retentionPeriod, int numberOfRecordsPerPage,
                                     Set<String> sensitiveFields, boolean writeToSyslog,
                                     String syslogHost, Integer syslogFacility, Integer syslogLevel,
                                     boolean writeToFile, String filePath, String eventsConfigMapJson,
                                     GenericHttpRequest request) {
        if (!userUtils.isAdmin()) {
            log.error("User %s is not authorized to edit configuration.", userUtils.getRemoteUserKey().getStringValue());
            return ServiceResponse.serverError().status(403).build();
        }

        // These values are resolved here, on the calling thread, and captured by the background
        // task below.
        String ipAddress = ipResolver.extractIpAddress(request);
        UserKey userKey = userUtils.getRemoteUserKey();
        Config newConfig = new Config(sensitiveFields);
        newConfig.setRetentionPeriod(retentionPeriod);
        newConfig.setNumberOfRecordsPerPage(numberOfRecordsPerPage);
        newConfig.setWriteToSyslog(writeToSyslog);
        newConfig.setSyslogHost(syslogHost);
        // A missing facility or level becomes -1. For the level, validate treats -1 as an error,
        // so a request without syslogLevel returns the reload message and saves nothing.
        newConfig.setSyslogFacility(syslogFacility != null ? syslogFacility : -1);
        newConfig.setSyslogLevel(syslogLevel != null ? syslogLevel : -1);
        newConfig.setWriteToFile(writeToFile);
        newConfig.setFilePath(filePath);
        newConfig.setEnabledContentTypeActions(parseEventsConfigMapJson(eventsConfigMapJson));

        // The response is built with ok in both cases, so callers tell success from an empty error
        // list. A failure inside the later background update is not reflected in this response.
        List<String> errors = validate(newConfig);
        if (errors.isEmpty()) {
            // transactionTemplate.execute wraps updateConfig in a transaction. The null return
            // only satisfies the callback's result type.
            executor.execute(() ->
                    transactionTemplate.execute(() -> {
                        configUpdateService.updateConfig(newConfig, userKey, ipAddress);
                        return null;
                    })
            );
        }
        return ServiceResponse.ok(errors).build();
    }

    /**
     * Deserialises the whole JSON into a Config only to extract enabledContentTypeActions,
     * ignoring any other fields it holds, and then converts that map from its UI form.
     */
    private Map<String, List<Action>> parseEventsConfigMapJson(String eventsConfigJson) {
        Gson gson = new Gson();
        Config config = gson.fromJson(eventsConfigJson, Config.class);
        return contentTypeActionsParser.parseContentTypeActionsMapFromUI(config.getEnabledContentTypeActions());
    }

    private List<String> validate(Config config) {
        List<String> errors = new ArrayList<>();
        // The file path is checked only when file output is enabled; a false result from initFile
        // is reported as an invalid path.
        if (config.isWriteToFile() && !fileUtils.initFile(config.getFilePath())) {
            errors.add("Invalid log file path.");
        }
        Integer syslogLevel = config.getSyslogLevel();
        // A level of -1 (none supplied) and any key of OLD_TO_NEW_SEVERITY_MAP are both rejected
        // with the same reload message.
        if (syslogLevel == -1 || ConfigService.OLD_TO_NEW_SEVERITY_MAP.keySet().contains(syslogLevel)) {
            errors.add("Severity and facility lists were updated after the latest " +
                    "plugin version installation. Please <a href=\"javascript:window" +
                    ".location.reload(true)\">reload the page</a> and try again.");
        }
        return errors;
    }
}
