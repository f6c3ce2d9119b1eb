// Stand-in for the outside API com.atlassian.confluence.event.events.security.LogoutEvent (Confluence events).
package com.atlassian.confluence.event.events.security;

public class LogoutEvent extends SecurityEvent
{
    public LogoutEvent(String username, String remoteIP, long timestamp)
    {
        super(username, remoteIP, timestamp);
    }

    /** Stamped with the current time. */
    public LogoutEvent(String username, String remoteIP)
    {
        super(username, remoteIP);
    }
}
