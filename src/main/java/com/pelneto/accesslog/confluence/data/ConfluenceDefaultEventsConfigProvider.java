/*
 * Builds the default Confluence event configuration, which says which actions are logged for each
 * content type. The constructor fills two cached maps in a fixed order: first the map keyed by
 * ContentType, then the map keyed by name that is derived from it. Each create method returns its
 * cached field once that field is set, so later calls reuse the same instances.
 */
package com.pelneto.accesslog.confluence.data;

import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.eventsconfig.DefaultEventsConfigProvider;
import com.pelneto.accesslog.confluence.ConfluenceContentType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConfluenceDefaultEventsConfigProvider implements DefaultEventsConfigProvider {

    private final Map<ContentType, List<Action>> allContentTypeActions;
    private final Map<String, List<Action>> defaultContentTypeActions;

    /**
     * Order matters: while the first assignment runs, both fields are still null, so a fresh map
     * is built. The second call then finds allContentTypeActions set and converts that cached map.
     */
    public ConfluenceDefaultEventsConfigProvider() {
        this.allContentTypeActions = createAllContentTypeActionsMap();
        this.defaultContentTypeActions = createDefaultContentTypeActionsMap();
    }

    @Override
    public Map<String, List<Action>> createDefaultContentTypeActionsMap() {
        if (defaultContentTypeActions != null) {
            return defaultContentTypeActions;
        }

        // Keys become type names, so PAGE becomes "PAGE". Collectors.toMap gives no ordering
        // guarantee, unlike the LinkedHashMap source, and throws IllegalStateException if two
        // types share a name.
        return createAllContentTypeActionsMap().entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getName(), Map.Entry::getValue));
    }

    @Override
    public Map<ContentType, List<Action>> getAllContentTypeActionsMapForUi() {
        // After construction this is the cached map, so every caller gets the same mutable
        // instance.
        return createAllContentTypeActionsMap();
    }

    @Override
    public List<String> parseContentTypesFromUi(List<String> contentTypesFromUi) {
        // Returns the UI list as is, with no validation or renaming.
        return contentTypesFromUi;
    }

    private Map<ContentType, List<Action>> createAllContentTypeActionsMap() {
        if (allContentTypeActions != null) {
            return allContentTypeActions;
        }

        // LinkedHashMap keeps insertion order, so getAllContentTypeActionsMapForUi lists the types
        // in the order below.
        Map<ContentType, List<Action>> defaultConfig = new LinkedHashMap<>();
        // Arrays.asList lists are fixed-size: set works, but add or remove throws
        // UnsupportedOperationException.
        defaultConfig.put(ConfluenceContentType.PAGE,
                          Arrays.asList(Action.VIEW, Action.CREATE, Action.UPDATE, Action.DELETE, Action.EXPORT));
        defaultConfig.put(ConfluenceContentType.BLOG_POST,
                          Arrays.asList(Action.VIEW, Action.CREATE, Action.UPDATE, Action.DELETE, Action.EXPORT));
        defaultConfig.put(CommonContentType.COMMENT,
                          Arrays.asList(Action.VIEW, Action.CREATE, Action.UPDATE, Action.DELETE));
        defaultConfig.put(CommonContentType.ATTACHMENT,
                          Arrays.asList(Action.VIEW, Action.CREATE, Action.UPDATE, Action.DELETE, Action.DOWNLOAD));
        defaultConfig.put(CommonContentType.USER_EVENT, Arrays.asList(Action.USER_LOGIN, Action.USER_LOGIN_FAILED, Action.USER_LOGOUT,
                                                                      Action.ADMIN_ACCESS_PROVIDED_TO_USER,
                                                                      Action.ADMIN_ACCESS_PROVISION_TO_USER_FAILED,
                                                                      Action.ADMIN_ACCESS_REMOVED_FOR_USER));
        // Spaces log only exports, and macros only views.
        defaultConfig.put(ConfluenceContentType.SPACE, Arrays.asList(Action.EXPORT));
        defaultConfig.put(ConfluenceContentType.MACRO, Arrays.asList(Action.VIEW));

        return defaultConfig;
    }
}
