// Stand-in for the outside API com.atlassian.confluence.event.events.security.LoginFailedEvent (Confluence events).
package com.atlassian.confluence.event.events.security;

public class LoginFailedEvent extends SecurityEvent
{
    public LoginFailedEvent(String username, String remoteIP, long timestamp)
    {
        super(username, remoteIP, timestamp);
    }

    /** Stamped with the current time. */
    public LoginFailedEvent(String username, String remoteIP)
    {
        super(username, remoteIP);
    }
}
