// Stand-in for the outside API com.atlassian.confluence.api.model.content.ContentType (Confluence REST API model).
package com.atlassian.confluence.api.model.content;

import java.util.Objects;

/**
 * A content type, identified by its lower-case serialised value. Not a Java enum:
 * {@link #valueOf(String)} takes the value ({@code "page"}) and gives the matching constant, or a
 * new (custom) type for any other value. Equality is by value.
 */
public final class ContentType
{
    public static final ContentType PAGE = new ContentType("page");
    public static final ContentType BLOG_POST = new ContentType("blogpost");
    public static final ContentType COMMENT = new ContentType("comment");
    public static final ContentType ATTACHMENT = new ContentType("attachment");

    private static final ContentType[] BUILT_IN = {PAGE, BLOG_POST, COMMENT, ATTACHMENT};

    private final String value;

    private ContentType(String value)
    {
        this.value = value;
    }

    public static ContentType valueOf(String value)
    {
        Objects.requireNonNull(value, "value");
        for (ContentType type : BUILT_IN)
        {
            if (type.value.equals(value))
            {
                return type;
            }
        }
        return new ContentType(value);
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof ContentType && value.equals(((ContentType) o).value));
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return value;
    }
}
