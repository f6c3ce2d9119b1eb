/*
 * Exposes the stored access log over REST at /log. GET returns one page of records filtered by the
 * query parameters, and DELETE removes every stored record. Both handlers repeat the admin check
 * and answer 403 when it fails. Deletion hands the data layer a callback that writes a DELETE
 * record about the access log itself through the log writer. Afterwards it records the deletion
 * with the audit logger, and both are tagged with the caller's user key and IP.
 */
package com.pelneto.accesslog.common.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.config.ConfigService;
import com.pelneto.accesslog.common.database.DataLayer;
import com.pelneto.accesslog.common.eventsconfig.DefaultEventsConfigProvider;
import com.pelneto.accesslog.common.logwriters.AccessLogWriter;
import com.pelneto.accesslog.common.util.DefaultAuditLogger;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.javax.util.JavaxRequestUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.joda.time.DateTime;

@Path("/log")
@AdminOnly
public class AccessLogRestResource {

    private static final FormattingLogger log = FormattingLogger.getLogger(AccessLogRestResource.class);
    /**
     * Format string for the refusal log entry; the single %s receives the user name, or the
     * unknown placeholder from getUserNameOrUnknown.
     */
    private static final String USER_IS_NOT_AUTHORIZED = "User %s is not authorized to view accesslog.";

    private final DataLayer dataLayer;
    private final UserUtils userUtils;
    private final ConfigService configService;
    private final DefaultAuditLogger defaultAuditLogger;
    private final AccessLogWriter accessLogWriter;
    private final DefaultEventsConfigProvider defaultEventsConfigProvider;

    public AccessLogRestResource(DataLayer dataLayer,
                                 ConfigService configService,
                                 UserUtils userUtils,
                                 DefaultAuditLogger defaultAuditLogger,
                                 AccessLogWriter accessLogWriter,
                                 DefaultEventsConfigProvider defaultEventsConfigProvider) {
        this.dataLayer = dataLayer;
        this.configService = configService;
        this.userUtils = userUtils;
        this.defaultAuditLogger = defaultAuditLogger;
        this.accessLogWriter = accessLogWriter;
        this.defaultEventsConfigProvider = defaultEventsConfigProvider;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getLog(@QueryParam("page") Integer page,
                           @QueryParam("query") String query,
                           @QueryParam("sortParams") List<String> sortParams,
                           @QueryParam("users") List<String> users,
                           @QueryParam("fromTime") Long fromTime,
                           @QueryParam("toTime") Long toTime,
                           @QueryParam("ipAddresses") List<String> ipAddresses,
                           @QueryParam("contentTypes") List<String> contentTypes,
                           @QueryParam("contentIds") List<String> contentIds,
                           @QueryParam("actions") List<String> actions) {
        if (!userUtils.isAdmin()) {
            log.error(USER_IS_NOT_AUTHORIZED, userUtils.getUserNameOrUnknown(userUtils.getRemoteUserKey()));
            return Response.serverError().status(HttpStatus.SC_FORBIDDEN).build();
        }
        // Each filter parameter goes into RecordCriteria as received, except content types, which
        // arrive in the UI's form and are converted first by the events config provider. The page
        // size is read from the current config on every request, so a changed records-per-page
        // setting applies from the next call.
        return Response.ok()
                .entity(dataLayer.readPagedRecords(RecordCriteria.create(query, users, fromTime, toTime, ipAddresses,
                                defaultEventsConfigProvider.parseContentTypesFromUi(contentTypes), contentIds, actions), page,
                        RequestUtils.parseSortParams(sortParams), configService.getConfig().getNumberOfRecordsPerPage()))
                .build();
    }

    @DELETE
    @ReadOnlyAccessAllowed
    public Response delete(@Context HttpServletRequest request) {
        // The user key and IP are taken before the admin check so that the same values can be
        // captured by the callback and the audit call below; the IP becomes null when it cannot be
        // extracted from the request.
        UserKey userKey = this.userUtils.getRemoteUserKey();
        String ipAddress = JavaxRequestUtils.extractIpAddress(request).orElse(null);

        if (!userUtils.isAdmin()) {
            log.error(USER_IS_NOT_AUTHORIZED, this.userUtils.getUserNameOrUnknown(userKey));
            return Response.serverError().status(HttpStatus.SC_FORBIDDEN).build();
        }

        log.info("Deleting all stored log entities");
        // The lambda is handed to deleteAllRecords rather than run here, so the data layer decides
        // when the self-describing DELETE record is written relative to the removal.
        this.dataLayer.deleteAllRecords(() -> this.logDeleteEvent(userKey, ipAddress));
        this.defaultAuditLogger.logRecordsDeletedEvent(userKey, ipAddress);

        return Response.ok().build();
    }

    /**
     * Builds a single record describing the deletion, timestamped with the current time: content
     * type ACCESS_LOG_PLUGIN_EVENT, content id "-1", name "Access log" and action DELETE. It
     * passes the record to the writer as a one-element list.
     */
    private void logDeleteEvent(UserKey userKey, String ipAddress) {
        AccessRecord accessRecord = AccessRecord.create(new DateTime(), UserUtils.getUserKeyStr(userKey), ipAddress, CommonContentType.ACCESS_LOG_PLUGIN_EVENT, "-1", "Access log", Action.DELETE);
        accessLogWriter.write(ImmutableList.of(accessRecord));
    }
}
