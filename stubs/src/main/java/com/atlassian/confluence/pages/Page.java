// Stand-in for the outside API com.atlassian.confluence.pages.Page (Confluence pages).
package com.atlassian.confluence.pages;

public class Page extends AbstractPage
{
    public static final String CONTENT_TYPE = "page";

    private Page parent;

    public Page()
    {
    }

    @Override
    public String getType()
    {
        return CONTENT_TYPE;
    }

    /** The parent page, or null for a top-level page. */
    public Page getParent()
    {
        return parent;
    }

    public void setParent(Page parent)
    {
        this.parent = parent;
    }
}
