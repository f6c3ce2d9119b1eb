/*
 * Translates Action values and content types into localized display text, and finds them again by
 * a piece of that text. Each public method builds its map on first use: the action map from every
 * Action constant, and the content-type map from what ContentTypeService returns at that moment.
 * Each map's values are resolved through I18nResolver and frozen in an ImmutableMap. The two
 * search methods use the same maps and return the keys whose text contains the given substring,
 * ignoring case.
 */
package com.pelneto.accesslog.common.util;

import com.atlassian.sal.api.message.I18nResolver;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.ContentType;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ActionAndContentTypeToUiNameUtils {

    private final I18nResolver i18nResolver;

    /**
     * Both maps stay null until first use and are then reused, so changes to translations or to
     * the set of content types after that point are not picked up.
     */
    private ImmutableMap<Action, String> actionToUiName;
    private ImmutableMap<ContentType, String> contentTypeToUiName;

    private final ContentTypeService contentTypeService;

    public ActionAndContentTypeToUiNameUtils(I18nResolver i18nResolver, ContentTypeService contentTypeService) {
        this.i18nResolver = i18nResolver;
        this.contentTypeService = contentTypeService;
    }

    public String getActionUiText(Action action) {
        if (actionToUiName == null) {
            initializeActionToUiNameMap();
        }
        return actionToUiName.get(action);
    }

    private void initializeActionToUiNameMap() {
        Map<Action, String> actionToUiNameTemp = new HashMap<>();
        for (Action action : Action.values()) {
            actionToUiNameTemp.put(action, i18nResolver.getText(action.getDisplayNameProperty()));
        }

        this.actionToUiName = ImmutableMap.copyOf(actionToUiNameTemp);
    }

    public String getContentTypeUiText(ContentType contentType) {
        if (contentTypeToUiName == null) {
            initializeContentTypeToUiNameMap();
        }
        // A content type that ContentTypeService did not return when the map was built yields
        // null.
        return contentTypeToUiName.get(contentType);
    }

    private void initializeContentTypeToUiNameMap() {
        Map<ContentType, String> contentTypeToUiNameTemp = new HashMap<>();
        for (ContentType confluenceContentType : contentTypeService.getContentTypes()) {
            contentTypeToUiNameTemp.put(confluenceContentType, i18nResolver.getText(confluenceContentType.getDisplayNameProperty()));
        }

        this.contentTypeToUiName = ImmutableMap.copyOf(contentTypeToUiNameTemp);
    }

    public ImmutableList<ContentType> getContentTypesByUiTextSubstringIgnoreCase(String contentTypeUiTextSubstring) {
        if (contentTypeToUiName == null) {
            initializeContentTypeToUiNameMap();
        }
        // Both sides are null-safe and lowercased before contains is applied, so "PAG" matches
        // "Page", and a null or empty substring matches every entry. Result order follows the
        // map's iteration order, which comes from a HashMap copy and is not sorted.
        return contentTypeToUiName
                .entrySet()
                .stream()
                .filter(contentTypeToUiNameEntry -> Strings.nullToEmpty(contentTypeToUiNameEntry.getValue()).toLowerCase().contains(Strings.nullToEmpty(contentTypeUiTextSubstring).toLowerCase()))
                .map(Map.Entry::getKey)
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

    public ImmutableList<Action> getActionsByUiTextSubstringIgnoreCase(String actionUiTextSubstring) {
        if (actionToUiName == null) {
            initializeActionToUiNameMap();
        }
        // Uses the same case-insensitive substring match as the content-type search, applied to
        // the action texts.
        return actionToUiName
                .entrySet()
                .stream()
                .filter(actionToUiNameEntry -> Strings.nullToEmpty(actionToUiNameEntry.getValue()).toLowerCase().contains(Strings.nullToEmpty(actionUiTextSubstring).toLowerCase()))
                .map(Map.Entry::getKey)
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

}
