// Stand-in for the outside API com.atlassian.confluence.core.SpaceContentEntityObject (Confluence core).
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

/** Content that lives directly in a space (pages and blog posts). */
public abstract class SpaceContentEntityObject extends ContentEntityObject
{
    private Space space;

    public Space getSpace()
    {
        return space;
    }

    public void setSpace(Space space)
    {
        this.space = space;
    }

    /** The key of {@link #getSpace()}, or null without a space. */
    public String getSpaceKey()
    {
        return space != null ? space.getKey() : null;
    }
}
