// Stand-in for the outside API com.atlassian.confluence.api.model.pagination.PageResponseImpl (Confluence REST API model).
package com.atlassian.confluence.api.model.pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An immutable page of results. */
public class PageResponseImpl<T> implements PageResponse<T>
{
    private final List<T> results;
    private final boolean hasMore;

    public PageResponseImpl(List<T> results, boolean hasMore)
    {
        this.results = Collections.unmodifiableList(new ArrayList<>(results));
        this.hasMore = hasMore;
    }

    public static <T> PageResponseImpl<T> from(List<T> results, boolean hasMore)
    {
        return new PageResponseImpl<>(results, hasMore);
    }

    public static <T> PageResponseImpl<T> empty()
    {
        return new PageResponseImpl<>(Collections.<T>emptyList(), false);
    }

    @Override
    public List<T> getResults()
    {
        return results;
    }

    @Override
    public boolean hasMore()
    {
        return hasMore;
    }

    @Override
    public String toString()
    {
        return "PageResponse{results=" + results + ", hasMore=" + hasMore + "}";
    }
}
