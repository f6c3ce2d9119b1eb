// Stand-in for the outside API com.atlassian.confluence.event.events.content.page.PageMoveEvent (Confluence events).
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageMoveEvent
{
    private final Page page;

    public PageMoveEvent(Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
