// Stand-in for the outside API com.atlassian.confluence.event.events.content.page.PageTrashedEvent (Confluence events).
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageTrashedEvent
{
    private final Page page;

    public PageTrashedEvent(Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
