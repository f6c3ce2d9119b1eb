// Stand-in for com.atlassian.user.User (Atlassian User library), with only the members this plug-in uses.
package com.atlassian.user;

/**
 * A user account.
 */
public interface User {

    /** The user's login name. */
    String getName();
}
