// Stand-in for the outside API com.atlassian.confluence.pages.BlogPost (Confluence pages).
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage
{
    public static final String CONTENT_TYPE = "blogpost";

    public BlogPost()
    {
    }

    @Override
    public String getType()
    {
        return CONTENT_TYPE;
    }
}
