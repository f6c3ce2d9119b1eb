/*
 * Answers every sensitive-field query for Confluence with an empty or negative result. There are
 * no default sensitive fields, no configuration fields and no navigable fields, and each
 * visibility or sensitivity check returns false whatever its arguments, including null.
 */
package com.pelneto.accesslog.confluence.config;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.config.FieldsService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ConfluenceFieldsService implements FieldsService {
    @Override
    public ImmutableSet<String> getDefaultSensitiveFields() {
        return ImmutableSet.of();
    }

    @Override
    public ImmutableMap<String, String> getAllSensitiveFieldsConfigurationFields() {
        return ImmutableMap.of();
    }

    @Override
    public boolean isSensitiveFieldVisible(String content, UserKey userKey) {
        return false;
    }

    @Override
    public boolean isSensitiveFieldVisible(String issueKey, UserKey userKey, boolean isFieldOnScreenVisibilityCheckNeeded) {
        return false;
    }

    /**
     * Returns the same empty set for every user key, so no field is ever offered as navigable.
     */
    @Override
    public ImmutableSet<String> getAvailableNavigableFieldsIds(UserKey userKey) {
        return ImmutableSet.of();
    }

    @Override
    public boolean isAtLeastOneFieldSensitive(Set<String> fieldIds) {
        return false;
    }
}
