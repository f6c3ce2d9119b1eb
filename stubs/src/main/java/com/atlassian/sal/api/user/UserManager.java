// Stand-in for com.atlassian.sal.api.user.UserManager (Atlassian SAL API), with only the members this plug-in uses.
package com.atlassian.sal.api.user;

/**
 * Answers who the current user is and looks users up. Both servlet flavors' requests are
 * accepted, because the plug-in has a javax and a jakarta front-end.
 */
public interface UserManager {

    /** The key of the user of the current request, or null when nobody is signed in. */
    UserKey getRemoteUserKey();

    /** The user of the current request, or null when nobody is signed in. */
    UserProfile getRemoteUser();

    /** The user of the given javax request, or null when nobody is signed in. */
    UserProfile getRemoteUser(javax.servlet.http.HttpServletRequest request);

    /** The user of the given jakarta request, or null when nobody is signed in. */
    UserProfile getRemoteUser(jakarta.servlet.http.HttpServletRequest request);

    /** The user with the given key, or null when there is none. */
    UserProfile getUserProfile(UserKey userKey);

    /** The user with the given user name, or null when there is none. */
    UserProfile getUserProfile(String username);

    /** Whether the user with the given key is an administrator; false for null or unknown keys. */
    boolean isAdmin(UserKey userKey);
}
