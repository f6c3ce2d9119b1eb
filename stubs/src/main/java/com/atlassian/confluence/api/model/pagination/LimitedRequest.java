// Stand-in for the outside API com.atlassian.confluence.api.model.pagination.LimitedRequest (Confluence REST API model).
package com.atlassian.confluence.api.model.pagination;

/** A page request whose limit is already capped at {@link #getMaxLimit()}. */
public interface LimitedRequest
{
    int getStart();

    int getLimit();

    int getMaxLimit();
}
