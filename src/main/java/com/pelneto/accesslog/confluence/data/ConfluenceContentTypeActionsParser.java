/*
 * Passes content-type action maps between the UI and storage unchanged: both directions return the
 * very map instance they receive, so mutating the result also mutates the caller's input.
 */
package com.pelneto.accesslog.confluence.data;

import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.eventsconfig.ContentTypeActionsParser;

import java.util.List;
import java.util.Map;

public class ConfluenceContentTypeActionsParser implements ContentTypeActionsParser {

    @Override
    public Map<String, List<Action>> parseContentTypeActionsMapFromUI(Map<String, List<Action>> contentTypeActionsMap) {
        return contentTypeActionsMap;
    }

    @Override
    public Map<String, List<Action>> parseContentTypeActionsMapForUI(Map<String, List<Action>> contentTypeActionsMap) {
        return contentTypeActionsMap;
    }
}
