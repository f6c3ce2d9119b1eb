// Stand-in for the outside API com.atlassian.confluence.api.service.content.ChildContentService (Confluence REST API services).
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Depth;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.Set;

public interface ChildContentService
{
    /** A finder for the children of the content with this id. */
    ChildContentFinder findContent(ContentId parentId, Expansion... expansions);

    interface ChildContentFinder
    {
        ChildContentFinder withDepth(Depth depth);

        /** Only comments in these locations ({@code inline}, {@code footer}, {@code resolved}); empty means any. */
        ChildContentFinder withLocation(Set<String> locations);

        ChildContentFinder withParentVersion(int parentVersion);

        PageResponse<Content> fetchMany(ContentType type, PageRequest request);
    }
}
