// Stand-in for the outside API com.atlassian.confluence.core.ContentEntityManager (Confluence core).
package com.atlassian.confluence.core;

public interface ContentEntityManager
{
    /** The content with this id, or null. */
    ContentEntityObject getById(long id);

    /** The given version of that content, or null if it does not exist. */
    ContentEntityObject getOtherVersion(ContentEntityObject original, int version);
}
