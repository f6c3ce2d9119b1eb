// Stand-in for the outside API com.atlassian.confluence.event.events.content.page.PageUpdateEvent (Confluence events).
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent
{
    private final Page page;

    public PageUpdateEvent(Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
