// Stand-in for the outside API com.atlassian.confluence.core.ContentEntityObject (Confluence core).
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.search.service.ContentTypeEnum;

/**
 * Versioned content (page, blog post, comment, attachment). A historical version points to the
 * current one through {@link #getLatestVersion()}; the current version points to itself.
 */
public abstract class ContentEntityObject extends ConfluenceEntityObject
{
    private String title;
    private int version = 1;
    private ContentEntityObject originalVersion;
    private ContentStatus contentStatus = ContentStatus.CURRENT;
    private String urlPath;

    /** The content type's serialised name, e.g. {@code "page"}, {@code "blogpost"}, {@code "comment"}. */
    public abstract String getType();

    /** The type as {@link ContentTypeEnum}, derived from {@link #getType()}; null for an unknown type. */
    public ContentTypeEnum getTypeEnum()
    {
        return ContentTypeEnum.getByRepresentation(getType());
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    /** For a historical version, the current version it belongs to; null for the current version itself. */
    public ContentEntityObject getOriginalVersion()
    {
        return originalVersion;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion)
    {
        this.originalVersion = originalVersion;
    }

    public boolean isLatestVersion()
    {
        return originalVersion == null;
    }

    public ContentEntityObject getLatestVersion()
    {
        return originalVersion != null ? originalVersion : this;
    }

    public long getLatestVersionId()
    {
        return getLatestVersion().getId();
    }

    /** The stored status; a historical version whose stored status is CURRENT reports HISTORICAL. */
    public ContentStatus getContentStatusObject()
    {
        if (!isLatestVersion() && ContentStatus.CURRENT.equals(contentStatus))
        {
            return ContentStatus.HISTORICAL;
        }
        return contentStatus;
    }

    public void setContentStatus(ContentStatus contentStatus)
    {
        this.contentStatus = contentStatus;
    }

    public boolean isDraft()
    {
        return ContentStatus.DRAFT.equals(contentStatus);
    }

    /** The set URL path, or {@link #getDefaultUrlPath()} when none was set. */
    public String getUrlPath()
    {
        return urlPath != null ? urlPath : getDefaultUrlPath();
    }

    public void setUrlPath(String urlPath)
    {
        this.urlPath = urlPath;
    }

    protected String getDefaultUrlPath()
    {
        return "/pages/viewpage.action?pageId=" + getId();
    }
}
