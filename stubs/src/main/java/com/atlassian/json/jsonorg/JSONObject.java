// Stand-in for com.atlassian.json.jsonorg.JSONObject (Atlassian's copy of the org.json library), with only the members this plug-in uses.
package com.atlassian.json.jsonorg;

/**
 * A JSON object, parsed and read by the real org.json library ({@code org.json:json}), whose
 * exceptions come out as {@link JSONException}.
 */
public class JSONObject {
    private final org.json.JSONObject delegate;

    /**
     * Parses the text.
     *
     * @throws JSONException if the text is null or not a JSON object
     */
    public JSONObject(String source) throws JSONException {
        if (source == null) {
            throw new JSONException("JSON text is null");
        }
        try {
            this.delegate = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * The value of the key as a long.
     *
     * @throws JSONException if the key is missing or its value is not a number
     */
    public long getLong(String key) throws JSONException {
        try {
            return delegate.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
