// Stand-in for com.atlassian.sal.api.user.UserKey (Atlassian SAL API), with only the members this plug-in uses.
package com.atlassian.sal.api.user;

import java.io.Serializable;
import java.util.Objects;

/**
 * The stable key of a user, a value type: two keys with the same string are equal.
 */
public final class UserKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userKey;

    /** @throws NullPointerException if the key is null */
    public UserKey(String userKey) {
        this.userKey = Objects.requireNonNull(userKey, "userKey");
    }

    /** The key as a string. */
    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof UserKey && userKey.equals(((UserKey) o).userKey));
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }

    /** The key's string value. */
    @Override
    public String toString() {
        return userKey;
    }
}
