package com.pelneto.accesslog.common.config;

import com.atlassian.sal.api.user.UserKey;

import java.util.Map;
import java.util.Set;

/**
 * Sensitive-field settings and visibility checks (issue fields in Jira; nothing in Confluence).
 */
public interface FieldsService {

    Set<String> getDefaultSensitiveFields();

    /**
     * Field id to display name, for the configuration form.
     */
    Map<String, String> getAllSensitiveFieldsConfigurationFields();

    boolean isSensitiveFieldVisible(String content, UserKey userKey);

    boolean isSensitiveFieldVisible(String issueKey, UserKey userKey, boolean isFieldOnScreenVisibilityCheckNeeded);

    Set<String> getAvailableNavigableFieldsIds(UserKey userKey);

    boolean isAtLeastOneFieldSensitive(Set<String> fieldIds);
}
