package com.pelneto.accesslog.common.util;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.config.Config;

import javax.annotation.Nullable;

/**
 * Writes audit entries for deleted records and for configuration changes. The IP address may be null.
 */
public interface DefaultAuditLogger {

    void logRecordsDeletedEvent(UserKey user, String ipAddress);

    void logConfigUpdateRecord(UserKey user, Config oldConfig, Config newConfig, @Nullable String ipAddress);
}
