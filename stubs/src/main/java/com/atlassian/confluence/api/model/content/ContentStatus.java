// Stand-in for the outside API com.atlassian.confluence.api.model.content.ContentStatus (Confluence REST API model).
package com.atlassian.confluence.api.model.content;

import java.util.Objects;

/**
 * A content status, identified by its lower-case serialised value. Not a Java enum:
 * {@link #valueOf(String)} takes the value ({@code "current"}) and gives the matching constant, or
 * a new status for any other value. Equality is by value.
 */
public final class ContentStatus
{
    public static final ContentStatus CURRENT = new ContentStatus("current");
    public static final ContentStatus TRASHED = new ContentStatus("trashed");
    public static final ContentStatus DRAFT = new ContentStatus("draft");
    public static final ContentStatus HISTORICAL = new ContentStatus("historical");

    private static final ContentStatus[] BUILT_IN = {CURRENT, TRASHED, DRAFT, HISTORICAL};

    private final String value;

    private ContentStatus(String value)
    {
        this.value = value;
    }

    public static ContentStatus valueOf(String value)
    {
        Objects.requireNonNull(value, "value");
        for (ContentStatus status : BUILT_IN)
        {
            if (status.value.equals(value))
            {
                return status;
            }
        }
        return new ContentStatus(value);
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof ContentStatus && value.equals(((ContentStatus) o).value));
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
