// Stand-in for the outside API com.atlassian.confluence.pages.CommentManager (Confluence pages).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;

public interface CommentManager extends ContentEntityManager
{
    /** The comment with this id, or null. */
    Comment getComment(long id);
}
