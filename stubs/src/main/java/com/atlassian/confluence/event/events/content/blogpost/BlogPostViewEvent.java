// Stand-in for the outside API com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent (Confluence events).
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

/**
 * Unlike Confluence, takes no source object and extends no event class.
 */
public class BlogPostViewEvent
{
    private final BlogPost blogPost;

    public BlogPostViewEvent(BlogPost blogPost)
    {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost()
    {
        return blogPost;
    }
}
