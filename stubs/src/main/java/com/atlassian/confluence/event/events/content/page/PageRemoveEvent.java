// Stand-in for the outside API com.atlassian.confluence.event.events.content.page.PageRemoveEvent (Confluence events).
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRemoveEvent
{
    private final Page page;

    public PageRemoveEvent(Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
