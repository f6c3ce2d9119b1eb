// Stand-in for the outside API com.atlassian.confluence.spaces.Space (Confluence spaces).
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;

public class Space extends ConfluenceEntityObject
{
    private String key;
    private String name;
    private String urlPath;

    public Space()
    {
    }

    public Space(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The set URL path, or {@code /display/<key>} when none was set. */
    public String getUrlPath()
    {
        return urlPath != null ? urlPath : "/display/" + key;
    }

    public void setUrlPath(String urlPath)
    {
        this.urlPath = urlPath;
    }
}
