// Stand-in for the outside API com.atlassian.confluence.api.model.pagination.SimplePageRequest (Confluence REST API model).
package com.atlassian.confluence.api.model.pagination;

public class SimplePageRequest implements PageRequest
{
    private final int start;
    private final int limit;

    public SimplePageRequest(int start, int limit)
    {
        this.start = start;
        this.limit = limit;
    }

    @Override
    public int getStart()
    {
        return start;
    }

    @Override
    public int getLimit()
    {
        return limit;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof SimplePageRequest
            && start == ((SimplePageRequest) o).start && limit == ((SimplePageRequest) o).limit);
    }

    @Override
    public int hashCode()
    {
        return 31 * start + limit;
    }

    @Override
    public String toString()
    {
        return "SimplePageRequest{start=" + start + ", limit=" + limit + "}";
    }
}
