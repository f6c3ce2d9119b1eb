// Stand-in for the outside API com.atlassian.confluence.api.model.pagination.PageRequest (Confluence REST API model).
package com.atlassian.confluence.api.model.pagination;

/** Which slice of results to fetch: from {@code start} (inclusive), at most {@code limit} items. */
public interface PageRequest
{
    int getStart();

    int getLimit();
}
