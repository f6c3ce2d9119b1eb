/*
 * Immutable record of one logged access: when, by whom, from which address, on what content and
 * with which action. Callers build it only through the two create factories, which pass every
 * argument on to AutoValue_AccessRecord, where null checks and equality live.
 */
package com.pelneto.accesslog.common;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

@AutoValue
public abstract class AccessRecord {

    public abstract DateTime getTime();

    @Nullable
    public abstract String getUser();

    @Nullable
    public abstract String getIpAddress();

    public abstract ContentType getContentType();

    @Nullable
    public abstract String getContentId();

    public abstract String getContentDisplayName();

    public abstract Action getAction();

    @Nullable
    public abstract String getUrlPath();

    /**
     * Leaves urlPath null; otherwise identical to the eight-argument factory.
     */
    public static AccessRecord create(DateTime time, String user, String ipAddress, ContentType contentType, String contentId,
                                      String contentDisplayName, Action action) {
        return new AutoValue_AccessRecord(time, user, ipAddress, contentType, contentId, contentDisplayName, action, null);
    }

    public static AccessRecord create(DateTime time, String user, String ipAddress, ContentType contentType, String contentId,
                                      String contentDisplayName, Action action, String urlPath) {
        return new AutoValue_AccessRecord(time, user, ipAddress, contentType, contentId, contentDisplayName, action, urlPath);
    }
}
