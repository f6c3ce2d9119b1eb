/*
 * Adapts SAL's UserManager to the RequestUserManager interface used by shared code.
 */
package com.pelneto.accesslog.javax;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.servlet.RequestUserManager;

public class JavaxRequestUserManager implements RequestUserManager {

    private final UserManager userManager;

    public JavaxRequestUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public UserProfile getRemoteUser(GenericHttpRequest request) {
        // Works only for JavaxHttpRequestAdapter; any other GenericHttpRequest makes this cast
        // throw ClassCastException.
        JavaxHttpRequestAdapter adapter = (JavaxHttpRequestAdapter) request;
        return userManager.getRemoteUser(adapter.getDelegate());
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return userManager.isAdmin(userKey);
    }
}
