// Stand-in for the outside API com.atlassian.confluence.event.events.security.LoginEvent (Confluence events).
package com.atlassian.confluence.event.events.security;

public class LoginEvent extends SecurityEvent
{
    /** The login source of a remember-me cookie login. */
    public static final String COOKIE = "cookie";

    private final String loginSource;

    public LoginEvent(String username, String remoteIP, long timestamp, String loginSource)
    {
        super(username, remoteIP, timestamp);
        this.loginSource = loginSource;
    }

    /** Stamped with the current time. */
    public LoginEvent(String username, String remoteIP, String loginSource)
    {
        this(username, remoteIP, System.currentTimeMillis(), loginSource);
    }

    /** How the user logged in, e.g. {@code "cookie"} for a remember-me cookie. */
    public String getLoginSource()
    {
        return loginSource;
    }
}
