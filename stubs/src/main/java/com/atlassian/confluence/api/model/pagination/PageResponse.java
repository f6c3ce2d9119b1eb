// Stand-in for the outside API com.atlassian.confluence.api.model.pagination.PageResponse (Confluence REST API model).
package com.atlassian.confluence.api.model.pagination;

import java.util.Iterator;
import java.util.List;

/** One page of results; see {@link PageResponseImpl} for a plain implementation. */
public interface PageResponse<T> extends Iterable<T>
{
    List<T> getResults();

    /** Whether more results follow this page. */
    boolean hasMore();

    default int size()
    {
        return getResults().size();
    }

    @Override
    default Iterator<T> iterator()
    {
        return getResults().iterator();
    }
}
