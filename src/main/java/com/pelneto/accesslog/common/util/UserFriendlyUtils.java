/*
 * Turns config values into display text: booleans become Yes/No, blanks become "<empty>", a
 * retention of 0 becomes "unlimited", and a map from content type to actions becomes a translated
 * summary. The summary follows the content-type order given by DefaultEventsConfigProvider's UI
 * map. Content-type and action names are resolved through I18nResolver display-name properties.
 */
package com.pelneto.accesslog.common.util;

import com.atlassian.sal.api.message.I18nResolver;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.eventsconfig.DefaultEventsConfigProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class UserFriendlyUtils {

    private final I18nResolver i18nResolver;
    private final DefaultEventsConfigProvider eventsConfigProvider;

    /**
     * This marker is returned for null or blank input by several methods here.
     */
    private static final String EMPTY_VALUE = "<empty>";

    public UserFriendlyUtils(final I18nResolver i18nResolver, final DefaultEventsConfigProvider eventsConfigProvider) {
        this.i18nResolver = i18nResolver;
        this.eventsConfigProvider = eventsConfigProvider;
    }

    public static String parseBoolean(boolean value) {
        return value ? "Yes" : "No";
    }

    public static String emptyMarkerIfNullOrBlank(String value) {
        return StringUtils.isBlank(value) ? EMPTY_VALUE : value;
    }

    /**
     * A blank value gives the marker. Otherwise the first character is uppercased and the rest is
     * lowercased, with underscores turned into spaces, so "READ_ONLY" gives "Read only". Case
     * changes use the default locale.
     */
    public static String capitalize(String value) {
        if (StringUtils.isBlank(value)) {
            return EMPTY_VALUE;
        }
        return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase().replace('_', ' ');
    }

    /**
     * Only 0 is shown as "unlimited". Every other value, including a negative one, is printed as a
     * number.
     */
    public static String parseConfigRetentionPeriod(final int retentionPeriod) {
        return (retentionPeriod == 0) ? "unlimited" : String.valueOf(retentionPeriod);
    }

    /**
     * Produces "TypeA: [Act1, Act2], TypeB: [Act3]" with translated names, in UI order. Input keys
     * that are missing from the UI config, or whose action lists are null or empty, are dropped.
     * If nothing remains, the result is "<empty>".
     */
    public String parseEnabledContentTypeActionsMapToUiFriendlyString(@Nullable final Map<String, List<Action>> contentTypeActions) {
        final Map<ContentType, List<Action>> contentTypeActionsOrderedAsInUi = createOrderedAsInUiContentTypeActionsMap(contentTypeActions);
        if (CollectionUtils.isNullOrEmpty(contentTypeActionsOrderedAsInUi)) {
            return EMPTY_VALUE;
        }

        List<String> uiAllContentTypeActions = new ArrayList<>();
        StringBuilder uiContentTypeActionsBuilder = new StringBuilder();

        for (Map.Entry<ContentType, List<Action>> entry : contentTypeActionsOrderedAsInUi.entrySet()) {
            ContentType contentType = entry.getKey();

            final String contentTypeUiFriendlyName = i18nResolver.getText(contentType.getDisplayNameProperty());
            uiContentTypeActionsBuilder.append(contentTypeUiFriendlyName).append(": ");

            final List<String> uiActionValuesForContentType = entry.getValue().stream()
                .map(action -> i18nResolver.getText(action.getDisplayNameProperty()))
                .collect(Collectors.toList());

            uiContentTypeActionsBuilder.append("[")
                .append(String.join(", ", uiActionValuesForContentType))
                .append("]");

            uiAllContentTypeActions.add(uiContentTypeActionsBuilder.toString());
            // The builder is reused for each entry, so it is cleared after each segment is stored.
            // Without this, the next entry's text would carry the previous one.
            uiContentTypeActionsBuilder.setLength(0);
        }

        return String.join(", ", uiAllContentTypeActions);
    }

    /**
     * The loop runs over the UI config's content types rather than the input keys, which gives the
     * LinkedHashMap the UI order. Matching compares ContentType.getName() with the input's string
     * keys.
     */
    private Map<ContentType, List<Action>> createOrderedAsInUiContentTypeActionsMap(@Nullable final Map<String, List<Action>> contentTypeActions) {
        if (CollectionUtils.isNullOrEmpty(contentTypeActions)) {
            return Collections.emptyMap();
        } else {
            Map<ContentType, List<Action>> orderedContentTypeActionsMap = new LinkedHashMap<>();
            for (final ContentType contentType : eventsConfigProvider.getAllContentTypeActionsMapForUi().keySet()) {
                final String contentTypeName = contentType.getName();
                final List<Action> actions = contentTypeActions.get(contentTypeName);
                if (!CollectionUtils.isNullOrEmpty(actions)) {
                    orderedContentTypeActionsMap.put(contentType, actions);
                }
            }
            return orderedContentTypeActionsMap;
        }
    }
}
