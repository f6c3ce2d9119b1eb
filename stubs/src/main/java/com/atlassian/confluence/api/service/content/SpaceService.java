// Stand-in for the outside API com.atlassian.confluence.api.service.content.SpaceService (Confluence REST API services).
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Depth;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.Map;

public interface SpaceService
{
    /** A finder for the content of the space. */
    SpaceContentFinder findContent(Space space, Expansion... expansions);

    interface SpaceContentFinder
    {
        SpaceContentFinder withDepth(Depth depth);

        PageResponse<Content> fetchMany(ContentType type, PageRequest request);

        /** One page of results per content type, each with the same request. */
        Map<ContentType, PageResponse<Content>> fetchMappedByType(PageRequest request);
    }
}
