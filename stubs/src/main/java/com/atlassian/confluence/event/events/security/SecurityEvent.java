// Stand-in for the outside API com.atlassian.confluence.event.events.security.SecurityEvent (Confluence events).
package com.atlassian.confluence.event.events.security;

/** Base of login, logout and failed-login events. */
public class SecurityEvent
{
    private final String username;
    private final String remoteIP;
    private final long timestamp;

    public SecurityEvent(String username, String remoteIP, long timestamp)
    {
        this.username = username;
        this.remoteIP = remoteIP;
        this.timestamp = timestamp;
    }

    /** Stamped with the current time. */
    public SecurityEvent(String username, String remoteIP)
    {
        this(username, remoteIP, System.currentTimeMillis());
    }

    public String getUsername()
    {
        return username;
    }

    public String getRemoteIP()
    {
        return remoteIP;
    }

    /** Epoch milliseconds at which the event happened. */
    public long getTimestamp()
    {
        return timestamp;
    }
}
