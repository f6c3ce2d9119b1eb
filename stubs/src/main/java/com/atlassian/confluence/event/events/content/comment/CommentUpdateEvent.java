// Stand-in for the outside API com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent (Confluence events).
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

/**
 * Unlike Confluence, takes no source and extends no event class.
 */
public class CommentUpdateEvent
{
    private final Comment comment;

    public CommentUpdateEvent(Comment comment)
    {
        this.comment = comment;
    }

    public Comment getComment()
    {
        return comment;
    }
}
