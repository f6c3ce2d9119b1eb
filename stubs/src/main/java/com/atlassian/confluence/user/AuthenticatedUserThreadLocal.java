// Stand-in for the outside API com.atlassian.confluence.user.AuthenticatedUserThreadLocal (Confluence users).
package com.atlassian.confluence.user;

/** The user authenticated on the current thread. */
public final class AuthenticatedUserThreadLocal
{
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal()
    {
    }

    /** The current thread's user, or null. */
    public static ConfluenceUser get()
    {
        return USER.get();
    }

    /** Sets the current thread's user; null clears it. */
    public static void set(ConfluenceUser user)
    {
        if (user == null)
        {
            USER.remove();
        }
        else
        {
            USER.set(user);
        }
    }

    public static void reset()
    {
        USER.remove();
    }
}
