/*
 * Reads and updates the plugin configuration at /config for administrators. GET loads the config
 * and converts its enabled content-type actions into the UI's shape before returning it. POST
 * assembles a new Config from form fields, converts the JSON events map from the UI shape and
 * validates the result. When nothing is wrong, it hands the update to a single background thread
 * that applies it inside a transaction. For an admin, POST answers 200 with the list of validation
 * messages, so an empty list is how the client learns the change was accepted.
 */
package com.pelneto.accesslog.common.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.config.Config;
import com.pelneto.accesslog.common.config.ConfigService;
import com.pelneto.accesslog.common.config.ConfigUpdateService;
import com.pelneto.accesslog.common.eventsconfig.ContentTypeActionsParser;
import com.pelneto.accesslog.common.util.FileUtils;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.javax.util.JavaxRequestUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;

@Path("/config")
@AdminOnly
public class ConfigRestResource {

    private static final FormattingLogger log = FormattingLogger.getLogger(ConfigRestResource.class);
    private final UserUtils userUtils;
    private final FileUtils fileUtils;
    private final ConfigService configService;
    private final ConfigUpdateService configUpdateService;
    /**
     * One worker thread per resource instance, so accepted updates run one at a time in the order
     * they were submitted and never concurrently with each other.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final TransactionTemplate transactionTemplate;
    private final ContentTypeActionsParser contentTypeActionsParser;

    public ConfigRestResource(UserUtils userUtils,
                              FileUtils fileUtils,
                              ConfigService configService,
                              ConfigUpdateService configUpdateService,
                              TransactionTemplate transactionTemplate,
                              ContentTypeActionsParser contentTypeActionsParser) {
        this.userUtils = userUtils;
        this.fileUtils = fileUtils;
        this.configService = configService;
        this.configUpdateService = configUpdateService;
        this.transactionTemplate = transactionTemplate;
        this.contentTypeActionsParser = contentTypeActionsParser;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getConfig() {
        if (!userUtils.isAdmin()) {
            log.error("User %s is not authorized to view configuration.", userUtils.getRemoteUserKey().getStringValue());

            return Response.serverError().status(HttpStatus.SC_FORBIDDEN).build();
        }
        Config config = configService.getConfig();
        // The map is replaced on the loaded config object itself, so the returned object carries
        // the UI form of the actions while every other field stays as loaded.
        Map<String, List<Action>> enabledContentTypeActions = contentTypeActionsParser.parseContentTypeActionsMapForUI(config.getEnabledContentTypeActions());
        config.setEnabledContentTypeActions(enabledContentTypeActions);

        log.debug("Loaded config %s", config);

        return Response.ok(config).build();
    }

    @POST
    @ReadOnlyAccessAllowed
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response setConfig(@FormParam("retentionPeriod") int retentionPeriod,
                              @FormParam("numberOfRecordsPerPage") int numberOfRecordsPerPage,
                              @FormParam("sensitiveFields") Set<String> sensitiveFields,
                              @FormParam("writeToSyslog") boolean writeToSyslog,
                              @FormParam("syslogHost") String syslogHost,
                              @FormParam("syslogFacility") @Nullable Integer facility,
                              @FormParam("syslogLevel") @Nullable Integer level,
                              @FormParam("writeToFile") boolean writeToFile,
                              @FormParam("filePath") String filePath,
                              @FormParam("eventsConfigMap") String eventsConfigMapJson,
                              @Context HttpServletRequest request) {
        if (!userUtils.isAdmin()) {
            log.error("User %s is not authorized to edit configuration.", userUtils.getRemoteUserKey().getStringValue());

            return Response.serverError().status(HttpStatus.SC_FORBIDDEN).build();
        }

        // The IP and user key are resolved on the request thread and captured by the background
        // task below, so that task never needs the request object.
        String ipAddress = JavaxRequestUtils.extractIpAddress(request).orElse(null);
        UserKey userKey = userUtils.getRemoteUserKey();

        Config newConfig = new Config(sensitiveFields);
        newConfig.setRetentionPeriod(retentionPeriod);
        newConfig.setNumberOfRecordsPerPage(numberOfRecordsPerPage);
        newConfig.setWriteToSyslog(writeToSyslog);
        newConfig.setSyslogHost(syslogHost);
        // A missing facility or level becomes -1; for the level, that value is then rejected by
        // validate. For example, a form without syslogLevel yields level -1 and the reload
        // message.
        newConfig.setSyslogFacility(facility != null ? facility : -1);
        newConfig.setSyslogLevel(level != null ? level : -1);
        newConfig.setWriteToFile(writeToFile);
        newConfig.setFilePath(filePath);
        newConfig.setEnabledContentTypeActions(parseEventsConfigMapJson(eventsConfigMapJson));

        List<String> errors = validate(newConfig);

        // The update is applied asynchronously inside a transaction
        if (errors.isEmpty()) {
            executor.execute(() -> transactionTemplate.execute(() -> {
                configUpdateService.updateConfig(newConfig, userKey, ipAddress);
                return null;
            }));
        }

        // The response is sent without waiting for the queued update, so a GET issued right
        // afterwards may still return the previous config.
        return Response.ok(errors).build();
    }

    /**
     * Uses Config as the Gson target, so the JSON must carry the events map under the same field
     * Config uses for enabled content-type actions. Only that map is kept, and it is converted
     * from the UI form.
     */
    private Map<String, List<Action>> parseEventsConfigMapJson(String eventsConfigJson) {
        Gson gson = new Gson();
        Config config = gson.fromJson(eventsConfigJson, Config.class);
        return contentTypeActionsParser.parseContentTypeActionsMapFromUI(config.getEnabledContentTypeActions());
    }

    /**
     * Collects every problem rather than stopping at the first, so the file-path and severity
     * messages can be returned together.
     */
    private List<String> validate(Config config) {
        List<String> errors = new ArrayList<>();
        // The path is checked only when file output is enabled; initFile returning false is what
        // marks it invalid.
        if (config.isWriteToFile() && !fileUtils.initFile(config.getFilePath())) {
            errors.add("Invalid log file path.");
        }
        Integer syslogLevel = config.getSyslogLevel();
        // A level of -1 (not sent) or one that is still a key of the old-to-new severity map is
        // rejected, and the user is asked to reload the page so the form offers the current
        // severity and facility lists.
        if (syslogLevel == -1 || ConfigService.OLD_TO_NEW_SEVERITY_MAP.keySet().contains(syslogLevel)) {
            errors.add("Severity and facility lists were updated after the latest plugin version installation. Please <a href=\"javascript:window.location.reload(true)\">reload the page</a> and try again.");
        }
        return errors;
    }
}
