// Stand-in for the outside API com.atlassian.confluence.api.model.content.id.ContentId (Confluence REST API model).
package com.atlassian.confluence.api.model.content.id;

/** The numeric id of a piece of content, as a value. */
public final class ContentId
{
    private final long id;

    private ContentId(long id)
    {
        this.id = id;
    }

    public static ContentId of(long id)
    {
        return new ContentId(id);
    }

    /** Parses the decimal id; throws {@link NumberFormatException} for anything else. */
    public static ContentId valueOf(String id)
    {
        return new ContentId(Long.parseLong(id));
    }

    public long asLong()
    {
        return id;
    }

    public String serialise()
    {
        return String.valueOf(id);
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof ContentId && id == ((ContentId) o).id);
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(id);
    }

    @Override
    public String toString()
    {
        return String.valueOf(id);
    }
}
