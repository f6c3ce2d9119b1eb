// Stand-in for the outside API com.atlassian.confluence.api.service.search.CQLSearchService (Confluence REST API services).
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchContext;

public interface CQLSearchService
{
    /** One page of the content matching the CQL query. */
    PageResponse<Content> searchContent(String cql, SearchContext searchContext, PageRequest pageRequest,
        Expansion... expansions);
}
