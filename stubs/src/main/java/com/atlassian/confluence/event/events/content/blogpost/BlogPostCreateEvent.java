// Stand-in for the outside API com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent (Confluence events).
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

/**
 * Unlike Confluence, takes no source object and extends no event class.
 */
public class BlogPostCreateEvent
{
    private final BlogPost blogPost;

    public BlogPostCreateEvent(BlogPost blogPost)
    {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost()
    {
        return blogPost;
    }
}
