// Stand-in for the outside API com.atlassian.confluence.event.events.content.page.PageChildrenReorderEvent (Confluence events).
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

/**
 * Unlike Confluence, takes only the page, no source.
 */
public class PageChildrenReorderEvent
{
    private final Page page;

    public PageChildrenReorderEvent(Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
