/*
 * Wraps SAL's UserManager for the current remote user and for lookups between user keys, profiles
 * and usernames. Missing values become null, or "<unknown>" in the display-name methods.
 */
package com.pelneto.accesslog.common.util;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.annotation.Nullable;

public class UserUtils {

    private static final String UNKNOWN_USER = "<unknown>";

    private final UserManager userManager;

    public UserUtils(final UserManager userManager) {
        this.userManager = userManager;
    }

    @Nullable
    public UserKey getRemoteUserKey() {
        return userManager.getRemoteUserKey();
    }

    @Nullable
    public UserProfile getRemoteUserProfile() {
        return userManager.getRemoteUser();
    }

    @Nullable
    public UserProfile getUserProfile(final UserKey userKey) {
        return userManager.getUserProfile(userKey);
    }

    /**
     * Checks admin rights for the key of the user making the current request.
     */
    public boolean isAdmin() {
        return userManager.isAdmin(userManager.getRemoteUserKey());
    }

    /**
     * Wraps a non-null string in a UserKey and resolves it through the overload below. A null
     * string gives "<unknown>" directly.
     */
    public String getUserNameOrUnknown(@Nullable final String userKey) {
        return (userKey != null) ? getUserNameOrUnknown(new UserKey(userKey)) : UNKNOWN_USER;
    }

    /**
     * Returns "<unknown>" for a null key, a key without a profile, or a profile whose username is
     * null.
     */
    public String getUserNameOrUnknown(@Nullable final UserKey userKey) {
        if (userKey == null) {
            return UNKNOWN_USER;
        }
        final String userName = getUserName(userKey);
        return (userName != null) ? userName : UNKNOWN_USER;
    }

    @Nullable
    public String getUserName(@Nullable final UserKey userKey) {
        final UserProfile userProfile = (userKey != null) ? userManager.getUserProfile(userKey) : null;
        return userProfile != null ? userProfile.getUsername() : null;
    }

    @Nullable
    public String getUserKeyValueByName(@Nullable final String username) {
        // Works as the reverse of getUserName: it maps a username to its key's string. The result
        // is null when the username is null or has no profile or key.
        final UserProfile userProfile = (username != null) ? userManager.getUserProfile(username) : null;
        final UserKey userKey = (userProfile != null) ? userProfile.getUserKey() : null;
        return (userKey != null) ? userKey.getStringValue() : null;
    }

    @Nullable
    public static String getUserKeyStr(@Nullable final UserKey userKey) {
        // A null-safe static form of UserKey.getStringValue.
        return (userKey != null) ? userKey.getStringValue() : null;
    }
}
