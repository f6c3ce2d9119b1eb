// Stand-in for com.atlassian.sal.api.user.UserProfile (Atlassian SAL API), with only the members this plug-in uses.
package com.atlassian.sal.api.user;

/**
 * What SAL tells about a user.
 */
public interface UserProfile {

    /** The user's stable key. */
    UserKey getUserKey();

    /** The user's login name. */
    String getUsername();
}
