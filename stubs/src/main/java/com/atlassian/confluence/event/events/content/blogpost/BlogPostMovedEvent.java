// Stand-in for the outside API com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent (Confluence events).
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

/**
 * Unlike Confluence, takes no source object and extends no event class.
 */
public class BlogPostMovedEvent
{
    private final BlogPost blogPost;

    public BlogPostMovedEvent(BlogPost blogPost)
    {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost()
    {
        return blogPost;
    }
}
