package com.pelneto.accesslog.common.util;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.servlet.GenericHttpResponse;
import com.pelneto.accesslog.common.servlet.RequestUserManager;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Keeps non-admins away from the admin pages by sending them to the login page.
 */
public class UserRedirect {

    static final String LOGIN_PATH = "/login.action?os_destination=";

    private final RequestUserManager requestUserManager;

    public UserRedirect(RequestUserManager requestUserManager) {
        this.requestUserManager = requestUserManager;
    }

    /**
     * If the remote user is not an admin (or there is no remote user), sends a redirect to the login
     * page with the request URI and its query string, if any, as the destination and returns true;
     * the caller must then write nothing more. Returns false for an admin.
     */
    public boolean redirectIfNotAllowed(GenericHttpRequest request, GenericHttpResponse response) throws IOException {
        UserProfile user = requestUserManager.getRemoteUser(request);
        UserKey userKey = user != null ? user.getUserKey() : null;
        if (userKey != null && requestUserManager.isAdmin(userKey)) {
            return false;
        }
        String queryString = request.getQueryString();
        response.sendRedirect(Strings.nullToEmpty(request.getContextPath()) + LOGIN_PATH
                + URLEncoder.encode(Strings.nullToEmpty(request.getRequestURI())
                + (queryString != null ? "?" + queryString : ""), "UTF-8"));
        return true;
    }
}
