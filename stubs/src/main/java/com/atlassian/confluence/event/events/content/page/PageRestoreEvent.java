// Stand-in for the outside API com.atlassian.confluence.event.events.content.page.PageRestoreEvent (Confluence events).
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRestoreEvent
{
    private final Page page;

    public PageRestoreEvent(Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
