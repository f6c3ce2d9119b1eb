// Stand-in for the outside API com.atlassian.confluence.spaces.SpaceManager (Confluence spaces).
package com.atlassian.confluence.spaces;

public interface SpaceManager
{
    /** The space with this key, or null. */
    Space getSpace(String spaceKey);

    /** The space with this id, or null. */
    Space getSpace(long id);
}
