/*
 * Handles admin-only REST operations on stored access records: paged and filtered reading, and
 * deletion of all records. getLog turns raw filter parameters into a RecordCriteria, converting UI
 * content types through the events config provider. It also parses the sort parameters and takes
 * the page size from the current configuration before querying the DataLayer. delete clears
 * storage and records the deletion twice, once as an access record through a callback and once in
 * the audit logger. Non-admin callers receive 403 and an error log entry naming them.
 */
package com.pelneto.accesslog.common.rest;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.config.ConfigService;
import com.pelneto.accesslog.common.database.DataLayer;
import com.pelneto.accesslog.common.eventsconfig.DefaultEventsConfigProvider;
import com.pelneto.accesslog.common.logwriters.AccessLogWriter;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.servlet.IpResolver;
import com.pelneto.accesslog.common.util.DefaultAuditLogger;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.common.util.UserUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.DateTime;

public class AccessLogRestResourceExecutor {
    private static final FormattingLogger log = FormattingLogger.getLogger(AccessLogRestResourceExecutor.class);
    /**
     * The %s placeholder is filled with the user's name, or with the unknown-user form that
     * getUserNameOrUnknown returns.
     */
    private static final String USER_IS_NOT_AUTHORIZED = "User %s is not authorized to view accesslog.";
    private final DataLayer dataLayer;
    private final UserUtils userUtils;
    private final ConfigService configService;
    private final DefaultAuditLogger defaultAuditLogger;
    private final AccessLogWriter accessLogWriter;
    private final DefaultEventsConfigProvider defaultEventsConfigProvider;
    private final IpResolver ipResolver;

    public AccessLogRestResourceExecutor(DataLayer dataLayer, ConfigService configService, UserUtils userUtils,
                                         DefaultAuditLogger defaultAuditLogger, AccessLogWriter accessLogWriter,
                                         DefaultEventsConfigProvider defaultEventsConfigProvider, IpResolver ipResolver) {
        this.dataLayer = dataLayer;
        this.configService = configService;
        this.userUtils = userUtils;
        this.defaultAuditLogger = defaultAuditLogger;
        this.accessLogWriter = accessLogWriter;
        this.defaultEventsConfigProvider = defaultEventsConfigProvider;
        this.ipResolver = ipResolver;
    }

    public ServiceResponse getLog(Integer page, String query, List<String> sortParams, List<String> users, Long fromTime,
                                  Long toTime, List<String> ipAddresses, List<String> contentTypes, List<String> contentIds,
                                  List<String> actions) {
        if (!userUtils.isAdmin()) {
            log.error(USER_IS_NOT_AUTHORIZED, userUtils.getUserNameOrUnknown(userUtils.getRemoteUserKey()));
            return ServiceResponse.serverError().status(403).build();
        }

        // Every filter list is passed to RecordCriteria.create unchanged, except content types,
        // which are first converted from their UI form. The page size is read from config on each
        // call, so a changed setting applies to the next request.
        return ServiceResponse.ok().entity(dataLayer.readPagedRecords(
                RecordCriteria.create(query, users, fromTime, toTime, ipAddresses,
                        defaultEventsConfigProvider.parseContentTypesFromUi(contentTypes),
                        contentIds, actions),
                page,
                RequestUtils.parseSortParams(sortParams),
                configService.getConfig().getNumberOfRecordsPerPage()
        )).build();
    }

    public ServiceResponse delete(GenericHttpRequest request) {
        // The user key and IP are resolved once, before the admin check, so that the failure log,
        // the deletion record and the audit event all use the same values.
        UserKey userKey = userUtils.getRemoteUserKey();
        String ipAddress = ipResolver.extractIpAddress(request);

        if (!userUtils.isAdmin()) {
            log.error(USER_IS_NOT_AUTHORIZED, userUtils.getUserNameOrUnknown(userKey));
            return ServiceResponse.serverError().status(403).build();
        }

        log.info("Deleting all stored log entities");
        // logDeleteEvent is passed as a callback rather than called here, so DataLayer decides
        // when the deletion record is written relative to the wipe.
        dataLayer.deleteAllRecords(() -> logDeleteEvent(userKey, ipAddress));
        // The audit event is logged only after deleteAllRecords has returned.
        defaultAuditLogger.logRecordsDeletedEvent(userKey, ipAddress);

        return ServiceResponse.ok().build();
    }

    /**
     * Builds one access record with fixed values: the current time, the caller's key string and
     * IP, the ACCESS_LOG_PLUGIN_EVENT content type, id "-1", name "Access log" and action DELETE.
     * The record goes to AccessLogWriter as a one-element list.
     */
    private void logDeleteEvent(UserKey userKey, String ipAddress) {
        AccessRecord accessRecord = AccessRecord.create(DateTime.now(), UserUtils.getUserKeyStr(userKey), ipAddress,
                CommonContentType.ACCESS_LOG_PLUGIN_EVENT, "-1", "Access log", Action.DELETE);
        accessLogWriter.write(ImmutableList.of(accessRecord));
    }
}
