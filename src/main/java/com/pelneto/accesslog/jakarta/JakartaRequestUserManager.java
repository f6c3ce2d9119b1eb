/*
 * Answers user questions for a generic request by unwrapping the Jakarta adapter and delegating to
 * SAL's UserManager.
 */
package com.pelneto.accesslog.jakarta;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.servlet.RequestUserManager;

public class JakartaRequestUserManager implements RequestUserManager {
    private final UserManager userManager;

    public JakartaRequestUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public UserProfile getRemoteUser(final GenericHttpRequest request) {
        // The cast throws ClassCastException for any other GenericHttpRequest type, unlike
        // JakartaIpResolver, which returns a default value instead.
        JakartaHttpRequestAdapter adapter = (JakartaHttpRequestAdapter) request;
        return userManager.getRemoteUser(adapter.getDelegate());
    }

    @Override
    public boolean isAdmin(final UserKey userKey) {
        return userManager.isAdmin(userKey);
    }
}
