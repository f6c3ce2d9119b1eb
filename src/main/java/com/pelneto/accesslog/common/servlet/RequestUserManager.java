package com.pelneto.accesslog.common.servlet;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

/**
 * Finds the user behind a request and checks admin rights by user key.
 */
public interface RequestUserManager {
    /**
     * Tries to resolve actual user for the given request. Actual user
     * might differ from aureus.remote.username
     *
     * @param request http request
     * @return resolved user profile for the request
     */
    UserProfile getRemoteUser(GenericHttpRequest request);

    /**
     * @param currentUserKey - user which we want to check is it admin
     * @return true if user is admin
     */
    boolean isAdmin(UserKey currentUserKey);
}
