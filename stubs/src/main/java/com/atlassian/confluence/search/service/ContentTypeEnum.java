// Stand-in for the outside API com.atlassian.confluence.search.service.ContentTypeEnum (Confluence search).
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum
{
    PAGE("page"),
    BLOG("blogpost"),
    COMMENT("comment"),
    ATTACHMENT("attachment");

    private final String representation;

    ContentTypeEnum(String representation)
    {
        this.representation = representation;
    }

    public String getRepresentation()
    {
        return representation;
    }

    /** The constant whose representation equals the given text, or null. */
    public static ContentTypeEnum getByRepresentation(String representation)
    {
        for (ContentTypeEnum type : values())
        {
            if (type.representation.equals(representation))
            {
                return type;
            }
        }
        return null;
    }
}
