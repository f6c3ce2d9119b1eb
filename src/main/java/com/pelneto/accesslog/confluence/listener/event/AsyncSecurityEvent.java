/*
 * Carries one authentication event (login, logout or failed login) with the user name, client IP
 * and a timestamp. It is marked @AsynchronousPreferred so the Atlassian event system may deliver
 * it to listeners asynchronously.
 */
package com.pelneto.accesslog.confluence.listener.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.pelneto.accesslog.common.util.MoreObjects;

import java.util.Objects;

import javax.annotation.Nullable;

@AsynchronousPreferred
public class AsyncSecurityEvent {
    private SecurityEventType securityEventType;
    private String userName;
    private String ipAddress;
    /**
     * Stored exactly as the caller gives it; the class does no conversion or validation of its
     * unit.
     */
    private long timestamp;

    public enum SecurityEventType {
        LOGIN,
        LOGOUT,
        LOGIN_FAILED
    }

    public AsyncSecurityEvent(SecurityEventType securityEventType, String userName, String ipAddress, long timestamp) {
        this.securityEventType = securityEventType;
        this.userName = userName;
        this.ipAddress = ipAddress;
        this.timestamp = timestamp;
    }

    public SecurityEventType getSecurityEventType() {
        return securityEventType;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getIpAddress() {
        return ipAddress;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * securityEventType must not be null here because name() is called on it. A null userName or
     * ipAddress is printed as the text null through Objects.toString.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("securityEventType", securityEventType.name())
                .add("userName", Objects.toString(userName))
                .add("ipAddress", Objects.toString(ipAddress))
                .add("timestamp", timestamp)
                .toString();
    }
}
