package com.pelneto.accesslog.common.eventsconfig;

import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.ContentType;

import java.util.List;
import java.util.Map;

/**
 * Default configurations for tracked events(types and actions to track)
 *
 */
public interface DefaultEventsConfigProvider {

    /**
     * Create default content type actions map
     * @return created content type actions map
     */
    Map<String, List<Action>> createDefaultContentTypeActionsMap();

    /**
     * Returns default map of supported content types with their actions
     * for UI representation
     * @return mapping between content types and their actions
     */
    Map<ContentType, List<Action>> getAllContentTypeActionsMapForUi();

    /**
     * Convert content types displayed on UI to "real" content type names, that are used
     * to track events internally
     * @param contentTypes content types displayed on UI
     * @return parsed content type
     */
    List<String> parseContentTypesFromUi(List<String> contentTypes);
}
