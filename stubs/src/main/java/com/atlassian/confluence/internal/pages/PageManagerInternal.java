// Stand-in for the outside API com.atlassian.confluence.internal.pages.PageManagerInternal (Confluence internal pages).
package com.atlassian.confluence.internal.pages;

import com.atlassian.confluence.api.model.Depth;
import com.atlassian.confluence.api.model.pagination.LimitedRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.pages.Page;

public interface PageManagerInternal
{
    /** The children of the page (direct ones for {@link Depth#ROOT}), one page of results. */
    PageResponse<Page> getChildren(Page page, LimitedRequest request, Depth depth);
}
