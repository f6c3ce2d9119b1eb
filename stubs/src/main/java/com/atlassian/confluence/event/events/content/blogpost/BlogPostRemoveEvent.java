// Stand-in for the outside API com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent (Confluence events).
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

/**
 * Unlike Confluence, takes no source object and extends no event class.
 */
public class BlogPostRemoveEvent
{
    private final BlogPost blogPost;

    public BlogPostRemoveEvent(BlogPost blogPost)
    {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost()
    {
        return blogPost;
    }
}
