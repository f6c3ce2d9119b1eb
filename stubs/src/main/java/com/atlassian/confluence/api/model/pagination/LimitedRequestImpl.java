// Stand-in for the outside API com.atlassian.confluence.api.model.pagination.LimitedRequestImpl (Confluence REST API model).
package com.atlassian.confluence.api.model.pagination;

public final class LimitedRequestImpl implements LimitedRequest
{
    private final int start;
    private final int limit;
    private final int maxLimit;

    private LimitedRequestImpl(int start, int limit, int maxLimit)
    {
        this.start = start;
        this.limit = limit;
        this.maxLimit = maxLimit;
    }

    /** A request from {@code start} for {@code min(limit, maxLimit)} items. */
    public static LimitedRequest create(int start, int limit, int maxLimit)
    {
        return new LimitedRequestImpl(start, Math.min(limit, maxLimit), maxLimit);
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
    public int getMaxLimit()
    {
        return maxLimit;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof LimitedRequestImpl))
        {
            return false;
        }
        LimitedRequestImpl that = (LimitedRequestImpl) o;
        return start == that.start && limit == that.limit && maxLimit == that.maxLimit;
    }

    @Override
    public int hashCode()
    {
        return (31 * start + limit) * 31 + maxLimit;
    }

    @Override
    public String toString()
    {
        return "LimitedRequest{start=" + start + ", limit=" + limit + ", maxLimit=" + maxLimit + "}";
    }
}
