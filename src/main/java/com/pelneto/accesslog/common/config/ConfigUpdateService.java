package com.pelneto.accesslog.common.config;

import com.atlassian.sal.api.user.UserKey;

import javax.annotation.Nullable;

/**
 * Saves new settings on behalf of a user.
 */
public interface ConfigUpdateService {

    /**
     * @param newConfig the settings to store
     * @param userKey   the user making the change
     * @param ipAddress the request's IP address, {@code "-"} or null when unknown
     */
    void updateConfig(Config newConfig, UserKey userKey, @Nullable String ipAddress);
}
