package com.pelneto.accesslog.common.eventsconfig;

import com.pelneto.accesslog.common.Action;

import java.util.List;
import java.util.Map;

/**
 * Responsible for parsing content type actions
 *
 */
public interface ContentTypeActionsParser {

    /**
     * Parse content type actions received from UI
     *
     * @param initialValue actions configured by user
     * @return parsed content type actions map
     */
    Map<String, List<Action>> parseContentTypeActionsMapFromUI(Map<String, List<Action>> initialValue);

    /**
     * Parse content type actions for UI representation
     *
     * @param initialValue configured actions
     * @return parsed content type actions map
     */
    Map<String, List<Action>> parseContentTypeActionsMapForUI(Map<String, List<Action>> initialValue);
}
