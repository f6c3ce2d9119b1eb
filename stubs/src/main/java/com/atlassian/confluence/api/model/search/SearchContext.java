// Stand-in for the outside API com.atlassian.confluence.api.model.search.SearchContext (Confluence REST API model).
package com.atlassian.confluence.api.model.search;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The context a CQL query runs in, read from a JSON object such as
 * {@code {"spaceKey":"DEV","contentId":"123"}}. Every property is kept; the usual ones have getters.
 */
public final class SearchContext
{
    public static final SearchContext EMPTY = new SearchContext(Collections.<String, Object>emptyMap());

    private final Map<String, Object> properties;

    private SearchContext(Map<String, Object> properties)
    {
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * Reads a JSON object. Null or blank text gives {@link #EMPTY}; anything that is not a JSON object
     * throws {@link IllegalArgumentException}.
     */
    @SuppressWarnings("unchecked")
    public static SearchContext deserialize(String json, ObjectMapper objectMapper)
    {
        if (json == null || json.trim().isEmpty())
        {
            return EMPTY;
        }
        try
        {
            Map<String, Object> map = objectMapper.readValue(json, Map.class);
            if (map == null)
            {
                throw new IllegalArgumentException("Search context is not a JSON object: " + json);
            }
            return new SearchContext(map);
        }
        catch (IOException | RuntimeException e)
        {
            throw new IllegalArgumentException("Search context is not a JSON object: " + json, e);
        }
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    /** The {@code spaceKey} property as text, or null. */
    public String getSpaceKey()
    {
        return asString(properties.get("spaceKey"));
    }

    /** The {@code contentId} property as text, or null. */
    public String getContentId()
    {
        return asString(properties.get("contentId"));
    }

    private static String asString(Object value)
    {
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof SearchContext && properties.equals(((SearchContext) o).properties));
    }

    @Override
    public int hashCode()
    {
        return properties.hashCode();
    }

    @Override
    public String toString()
    {
        return "SearchContext" + properties;
    }
}
