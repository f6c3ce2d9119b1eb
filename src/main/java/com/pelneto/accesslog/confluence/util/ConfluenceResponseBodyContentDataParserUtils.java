/*
 * Pulls the numeric "id" field out of a JSON response body. Any JSON error is logged and turned
 * into an empty Optional.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.pelneto.accesslog.common.util.FormattingLogger;

import java.util.Optional;

public class ConfluenceResponseBodyContentDataParserUtils {

    private static final String ERROR_MESSAGE_JSON_PARSE = "Error while parsing response JSON.";

    private static final FormattingLogger log = FormattingLogger
            .getLogger(ConfluenceResponseBodyContentDataParserUtils.class);

    /**
     * Returns an empty optional when the id is not present in the response or the response can't be parsed.
     */
    public static Optional<Long> parseContentIdFromResponse(String responseBody) {
        Long result = null;
        try {
            final JSONObject jsonObj = new JSONObject(responseBody);
            // getLong throws JSONException when the key is missing or not numeric. That sends a
            // missing id down the same logged path as malformed JSON.
            result = jsonObj.getLong("id");
        } catch (JSONException e) {
            log.error(e, ERROR_MESSAGE_JSON_PARSE);
        }
        // result stays null after a caught exception, so ofNullable maps failure to
        // Optional.empty().
        return Optional.ofNullable(result);
    }

    private ConfluenceResponseBodyContentDataParserUtils() {
    }
}
