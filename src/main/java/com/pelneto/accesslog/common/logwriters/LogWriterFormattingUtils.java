/*
 * Turns an access record into one text of named fields, used by the Syslog and Log4j writers, with
 * the user replaced by whatever userUtils.getUserNameOrUnknown returns for it.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.util.MoreObjects;
import com.pelneto.accesslog.common.util.UserUtils;

/**
 * Utils for formatting {@link AccessRecord} messages in logs
 *
 */
public class LogWriterFormattingUtils {

    private final UserUtils userUtils;

    public LogWriterFormattingUtils(UserUtils userUtils) {

        this.userUtils = userUtils;
    }

    /**
     * Fields appear in a fixed order: user, ipAddress, contentType, contentId, contentDisplayName,
     * action. The action is written as its enum name.
     */
    public String formatRecord(AccessRecord record) {
        return MoreObjects.toStringHelper(AccessRecord.class)
                .add("user", userUtils.getUserNameOrUnknown(record.getUser()))
                .add("ipAddress", record.getIpAddress())
                .add("contentType", record.getContentType())
                .add("contentId", record.getContentId())
                .add("contentDisplayName", record.getContentDisplayName())
                .add("action", record.getAction().name())
                .toString();
    }
}
