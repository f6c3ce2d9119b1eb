/*
 * Records two admin actions of the access log app in the platform audit log: deletion of all
 * records and configuration updates. Each method builds an author from the user key and that
 * user's full name, an audit type under the global configuration and administration area at base
 * level, and the app as the affected resource, then passes a one-entry list to the audit consumer.
 * The consumer's accept(List) is found and called through reflection, and the checked reflection
 * failures are logged instead of thrown. A configuration update is compared setting by setting
 * first, and no entry is written when nothing tracked differs.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.audit.api.AuditConsumer;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditAuthor;
import com.atlassian.audit.entity.AuditEntity;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.Severity;
import com.pelneto.accesslog.common.config.Config;
import com.pelneto.accesslog.common.util.DefaultAuditLogger;
import com.pelneto.accesslog.common.util.UserFriendlyUtils;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class ConfluenceDefaultAuditLogger implements DefaultAuditLogger
{
    private static final Logger log = Logger.getLogger(ConfluenceDefaultAuditLogger.class);

    /**
     * Both event kinds use this area and level, so they sit in the same place in the audit log.
     */
    private static final CoverageArea ACCESS_LOG_AUDIT_EVENT_COVERAGE_AREA =
        CoverageArea.GLOBAL_CONFIG_AND_ADMINISTRATION;
    private static final CoverageLevel ACCESS_LOG_AUDIT_EVENT_COVERAGE_LEVEL = CoverageLevel.BASE;

    private final AuditConsumer auditConsumer;
    private final UserAccessor userAccessor;
    private final UserFriendlyUtils userFriendlyUtils;

    public ConfluenceDefaultAuditLogger(AuditConsumer auditConsumer,
        UserAccessor userAccessor, UserFriendlyUtils userFriendlyUtils)
    {
        this.auditConsumer = auditConsumer;
        this.userAccessor = userAccessor;
        this.userFriendlyUtils = userFriendlyUtils;
    }

    /**
     * Logs that a user executed delete of all Access Log records
     *
     * @param userKey User key of the user who started the deletion
     * @param ipAddress IP address of the user who started the deletion
     */
    @Override
    public void logRecordsDeletedEvent(UserKey userKey, String ipAddress)
    {
        // The id in the audit author is the raw user key string, and the name shown is the full
        // name from the user record.
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(userKey);
        AuditAuthor auditAuthor = AuditAuthor.builder()
            .id(userKey.getStringValue())
            .name(confluenceUser.getFullName())
            .type("admin").build();

        AuditType auditType = new AuditType(ACCESS_LOG_AUDIT_EVENT_COVERAGE_AREA, "Apps",
            "All Access Log plugin records deleted", ACCESS_LOG_AUDIT_EVENT_COVERAGE_LEVEL);
        AuditResource affectedObject =
            AuditResource.builder("Access Log for Confluence", "App").build();
        // The IP address goes in as an extra attribute, not as a changed value.
        AuditAttribute ipAttribute = new AuditAttribute("IP Address", ipAddress);

        AuditEntity.Builder auditEntity = AuditEntity.builder(auditType)
            .author(auditAuthor)
            .affectedObject(affectedObject)
            .extraAttribute(ipAttribute);

        try
        {
            // getMethod looks only at public methods and needs a parameter type of exactly List,
            // so an accept declared with any other parameter type raises NoSuchMethodException,
            // which the catch below logs.
            Method acceptAuditRecordsMethod = auditConsumer.getClass().getMethod("accept", List.class);
            // An exception thrown inside accept arrives wrapped in InvocationTargetException and
            // is only logged, so the caller gets no error back when the audit write fails.
            acceptAuditRecordsMethod.invoke(auditConsumer, ImmutableList.of(auditEntity.build()));
        }
        catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
        {
            log.error("Unable to log \"Access Log for Confluence records deleted\" event to audit log", e);
        }
    }

    /**
     * Logs that a user updated the Access Log configuration, if any of the tracked settings changed
     *
     * @param userKey User's key who is an admin
     * @param oldConfig Old {@link Config} object
     * @param newConfig New {@link Config} object
     * @param ipAddress The ip address of the request
     */
    @Override
    public void logConfigUpdateRecord(UserKey userKey, Config oldConfig, Config newConfig, @Nullable String ipAddress)
    {
        // Comparing first means a save that changes no tracked setting returns here before the
        // user lookup and writes no audit entry.
        List<ChangedValue> changedValues = getConfigChangedValues(newConfig, oldConfig);
        if (changedValues.isEmpty())
        {
            return;
        }

        ConfluenceUser confluenceUser = userAccessor.getUserByKey(userKey);
        AuditAuthor auditAuthor = AuditAuthor.builder()
            .id(userKey.getStringValue())
            .name(confluenceUser.getFullName())
            .type("admin").build();

        AuditType auditType = new AuditType(ACCESS_LOG_AUDIT_EVENT_COVERAGE_AREA, "Apps",
            "Configuration updated", ACCESS_LOG_AUDIT_EVENT_COVERAGE_LEVEL);
        AuditResource affectedObject =
            AuditResource.builder("Access Log for Confluence", "App").build();

        AuditEntity.Builder auditEntity = AuditEntity.builder(auditType)
            .author(auditAuthor)
            .affectedObject(affectedObject);

        // Unlike the deletion event, the IP address may be absent here; the attribute is then left
        // out rather than stored empty.
        if (ipAddress != null)
        {
            AuditAttribute ipAttribute = new AuditAttribute("IP Address", ipAddress);
            auditEntity.extraAttribute(ipAttribute);
        }

        // Each differing setting becomes its own changed value, in the fixed order that
        // getConfigChangedValues checks them.
        for (ChangedValue changedValue : changedValues)
        {
            auditEntity.changedValue(changedValue);
        }

        try
        {
            Method acceptAuditRecordsMethod = auditConsumer.getClass().getMethod("accept", List.class);
            acceptAuditRecordsMethod.invoke(auditConsumer, ImmutableList.of(auditEntity.build()));
        }
        catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
        {
            log.error("Unable to log Access Log for Confluence configuration update event to audit log", e);
        }
    }

    /**
     * Each setting is first turned into its display form on both sides and only then compared. Two
     * different raw values that give the same display form therefore count as unchanged, and the
     * entry shows the display form, not the stored value.
     */
    private List<ChangedValue> getConfigChangedValues(Config newConfig, Config oldConfig)
    {
        List<ChangedValue> changedValues = new ArrayList<>();

        addChangedItem(changedValues, "Retention period(days)",
            UserFriendlyUtils.parseConfigRetentionPeriod(oldConfig.getRetentionPeriod()),
            UserFriendlyUtils.parseConfigRetentionPeriod(newConfig.getRetentionPeriod()));

        // Records per page is compared unconverted; String.valueOf in addChangedItem turns the
        // numbers into text for the entry.
        addChangedItem(changedValues, "Records per page",
            oldConfig.getNumberOfRecordsPerPage(), newConfig.getNumberOfRecordsPerPage());

        addChangedItem(changedValues, "Write to syslog",
            UserFriendlyUtils.parseBoolean(oldConfig.isWriteToSyslog()),
            UserFriendlyUtils.parseBoolean(newConfig.isWriteToSyslog()));
        addChangedItem(changedValues, "Syslog host",
            UserFriendlyUtils.emptyMarkerIfNullOrBlank(oldConfig.getSyslogHost()),
            UserFriendlyUtils.emptyMarkerIfNullOrBlank(newConfig.getSyslogHost()));
        // The facility and severity are stored as numeric codes and are shown by the name of the
        // matching syslog constant, lowercased for the facility and capitalized for the severity.
        addChangedItem(changedValues, "Syslog facility",
            Facility.fromNumericalCode(oldConfig.getSyslogFacility()).name().toLowerCase(),
            Facility.fromNumericalCode(newConfig.getSyslogFacility()).name().toLowerCase());
        addChangedItem(changedValues, "Syslog severity level",
            UserFriendlyUtils.capitalize(Severity.fromNumericalCode(oldConfig.getSyslogLevel()).name()),
            UserFriendlyUtils.capitalize(Severity.fromNumericalCode(newConfig.getSyslogLevel()).name()));

        addChangedItem(changedValues, "Write to file",
            UserFriendlyUtils.parseBoolean(oldConfig.isWriteToFile()),
            UserFriendlyUtils.parseBoolean(newConfig.isWriteToFile()));
        addChangedItem(changedValues, "File path",
            UserFriendlyUtils.emptyMarkerIfNullOrBlank(oldConfig.getFilePath()),
            UserFriendlyUtils.emptyMarkerIfNullOrBlank(newConfig.getFilePath()));

        addChangedItem(changedValues, "Tracked events",
            userFriendlyUtils.parseEnabledContentTypeActionsMapToUiFriendlyString(
                oldConfig.getEnabledContentTypeActions()),
            userFriendlyUtils.parseEnabledContentTypeActionsMapToUiFriendlyString(
                newConfig.getEnabledContentTypeActions()));

        return changedValues;
    }

    /**
     * Objects.equals treats two nulls as equal and a null against a value as a change;
     * String.valueOf then writes a null side as the text "null". Example: records per page going
     * from 25 to 50 adds ("Records per page", "25", "50"), while 25 to 25 adds nothing.
     */
    private static <T> void addChangedItem(List<ChangedValue> changedValues, String changedParamName,
        T oldValue, T newValue)
    {
        if (!Objects.equals(oldValue, newValue))
        {
            changedValues.add(new ChangedValue(changedParamName, String.valueOf(oldValue), String.valueOf(newValue)));
        }
    }
}
