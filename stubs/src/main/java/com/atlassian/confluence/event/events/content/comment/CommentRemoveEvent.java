// Stand-in for the outside API com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent (Confluence events).
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

/**
 * Unlike Confluence, takes no source and extends no event class.
 */
public class CommentRemoveEvent
{
    private final Comment comment;

    public CommentRemoveEvent(Comment comment)
    {
        this.comment = comment;
    }

    public Comment getComment()
    {
        return comment;
    }
}
