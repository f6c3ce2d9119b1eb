// Stand-in for com.atlassian.json.jsonorg.JSONException (Atlassian's copy of the org.json library).
package com.atlassian.json.jsonorg;

/**
 * Thrown for malformed JSON, a missing key or a value of the wrong type. Checked, as in the org.json
 * version Atlassian packages.
 */
public class JSONException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
