/*
 * Wraps a single shared Gson instance that is used for both writing and parsing JSON.
 */
package com.pelneto.accesslog.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class JsonUtils {
    private static final FormattingLogger log = FormattingLogger.getLogger(JsonUtils.class);

    private static final Gson GSON = new Gson();

    public static <T> String toJson(T object, Class<T> type) {
        return GSON.toJson(object, type);
    }

    public static <T> T parse(String json, Class<T> type) {
        try {
            // Malformed JSON is logged and turned into a null result instead of an exception, so
            // callers have to check for null.
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            log.error(e, "Error while parsing JSON.");
        }
        return null;
    }

    private JsonUtils() {}
}
