// Stand-in for the outside API com.atlassian.confluence.api.service.content.ContentService (Confluence REST API services).
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.Collection;

import org.joda.time.LocalDate;

public interface ContentService
{
    ContentFinder find(Expansion... expansions);

    interface ContentFinder
    {
        ContentFinder withType(ContentType type);

        ContentFinder withSpace(Space space);

        ContentFinder withTitle(String title);

        /** Only content in one of these statuses. */
        ContentFinder withStatus(Collection<ContentStatus> statuses);

        /** Only content created on this day (used for blog posts). */
        ContentFinder withCreatedDate(LocalDate createdDate);

        PageResponse<Content> fetchMany(ContentType type, PageRequest request);
    }
}
