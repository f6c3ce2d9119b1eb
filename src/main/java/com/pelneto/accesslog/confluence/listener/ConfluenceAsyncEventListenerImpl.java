/*
 * Turns asynchronous Confluence security and content events into access records and writes them
 * through AccessLogWriter. Each handler first checks the license. When the license is valid, the
 * work runs through the inherited processEvent with a description; otherwise a warning is logged
 * at most once every five minutes. Security events map to login, logout or failed-login actions on
 * the user-event content type. Content events are parsed by ConfluenceRecordsParserUtils, and
 * attachment trash, restore and remove events go to a separate parser.
 */
package com.pelneto.accesslog.confluence.listener;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.listener.AbstractAsyncListener;
import com.pelneto.accesslog.common.logwriters.AccessLogWriter;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.LicenseCheckResult;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.confluence.listener.event.AsyncContentEvent;
import com.pelneto.accesslog.confluence.listener.event.AsyncSecurityEvent;
import com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

public class ConfluenceAsyncEventListenerImpl extends AbstractAsyncListener implements ConfluenceAsyncEventListener {

    /**
     * Matched exactly against getEventName. These three names go to
     * parseAttachmentTrashedOrRestroredOrDeletedAccessRecords instead of
     * parseContentAccessRecords.
     */
    private static final Set<String> ATTACHMENT_EVENTS_VERSION_FOR_WHICH_NOT_NEEDED = ImmutableSet.of("attachment trashed",
                                                                                                      "attachment restored",
                                                                                                      "attachment removed");

    private final AccessLogWriter accessLogWriter;
    private final LicenseChecker licenseChecker;
    private final UserAccessor userAccessor;

    private static final FormattingLogger log = FormattingLogger.getLogger(ConfluenceAsyncEventListenerImpl.class);

    /**
     * Epoch millis of the last license warning. Starting at 0 makes the first failed check log at
     * once. It is a plain field shared by both handlers.
     */
    private long lastReportedTime = 0;

    public ConfluenceAsyncEventListenerImpl(EventPublisher eventPublisher, AccessLogWriter accessLogWriter, LicenseChecker licenseChecker,
                                            UserAccessor userAccessor) {
        super(eventPublisher);
        this.accessLogWriter = accessLogWriter;
        this.licenseChecker = licenseChecker;
        this.userAccessor = userAccessor;
    }

    @Override
    @EventListener
    public void onSecurityEvent(AsyncSecurityEvent asyncSecurityEvent) {
        // The nested lambdas delay both building the description and creating the records until
        // the license check has passed.
        processEventIfLicenseIsValid(() ->
                                             processEvent("security event, event type:" + asyncSecurityEvent.getSecurityEventType().name(),
                                                          () -> accessLogWriter.write(createRecordsForSecurityEvent(asyncSecurityEvent)))
        );
    }

    /**
     * Returns an empty list for security types that have no action, so the writer receives nothing
     * to record.
     */
    private ImmutableList<AccessRecord> createRecordsForSecurityEvent(AsyncSecurityEvent asyncSecurityEvent) {
        Optional<Action> action = getActionBySecurityEventType(asyncSecurityEvent.getSecurityEventType());

        if (!action.isPresent()) {
            return ImmutableList.of();
        }

        // getUserByName returns null for an unknown name, and then the key stays null.
        ConfluenceUser confluenceUser = userAccessor.getUserByName(asyncSecurityEvent.getUserName());
        UserKey userKey = confluenceUser != null ? confluenceUser.getKey() : null;
        String username = asyncSecurityEvent.getUserName();

        UserKey userKeyForUserColumn = null;
        final AsyncSecurityEvent.SecurityEventType securityEventType = asyncSecurityEvent.getSecurityEventType();
        // For failed logins the user column stays null even when the name matches an existing
        // user; the attempted name is still recorded.
        if (!AsyncSecurityEvent.SecurityEventType.LOGIN_FAILED.equals(securityEventType)) {
            userKeyForUserColumn = userKey;
        }

        return ConfluenceRecordsParserUtils.parseAccessRecords(
                asyncSecurityEvent.getTimestamp(),
                userKeyForUserColumn,
                asyncSecurityEvent.getIpAddress(),
                CommonContentType.USER_EVENT,
                UserUtils.getUserKeyStr(userKeyForUserColumn),
                username != null ? username : "<unknown>",
                action.get()
        );
    }

    /**
     * Only LOGIN, LOGOUT and LOGIN_FAILED map to actions; any other type yields an empty Optional.
     */
    private Optional<Action> getActionBySecurityEventType(AsyncSecurityEvent.SecurityEventType securityEventType) {
        Action action = null;

        switch (securityEventType) {
            case LOGIN:
                action = Action.USER_LOGIN;
                break;
            case LOGOUT:
                action = Action.USER_LOGOUT;
                break;
            case LOGIN_FAILED:
                action = Action.USER_LOGIN_FAILED;
                break;
            default:
                break;
        }

        return Optional.ofNullable(action);
    }

    @Override
    @EventListener
    public void onContentEvent(AsyncContentEvent contentEvent) {
        processEventIfLicenseIsValid(() ->
                                             processEvent(contentEvent.getEventName(), () -> accessLogWriter.write(parseContentEventRecords(contentEvent)))
        );
    }

    /**
     * 300000 ms is five minutes. For example, a failure at t=0 logs, a failure two minutes later
     * is silent, and one six minutes after the first logs again. Events arriving while the license
     * check fails are dropped, not queued.
     */
    private void processEventIfLicenseIsValid(Runnable runnable) {
        LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();

        if (licenseCheckResult.isOk()) {
            runnable.run();
        } else if (System.currentTimeMillis() - lastReportedTime > 300000L) {
            log.warn("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
            lastReportedTime = System.currentTimeMillis();
        }
    }

    /**
     * Both branches pass the same four event values; only the parser chosen by event name differs.
     */
    private static ImmutableList<AccessRecord> parseContentEventRecords(AsyncContentEvent contentEvent) {
        ImmutableList<AccessRecord> result;

        if (ATTACHMENT_EVENTS_VERSION_FOR_WHICH_NOT_NEEDED.contains(contentEvent.getEventName())) {
            result = ConfluenceRecordsParserUtils.parseAttachmentTrashedOrRestroredOrDeletedAccessRecords(
                    contentEvent.getUserKey(), contentEvent.getIpAddress(), contentEvent.getConfluenceContentEntity(),
                    contentEvent.getAction());
        } else {
            result = ConfluenceRecordsParserUtils.parseContentAccessRecords(contentEvent.getUserKey(), contentEvent.getIpAddress(),
                                                                            contentEvent.getConfluenceContentEntity(), contentEvent.getAction());
        }

        return result;
    }
}
