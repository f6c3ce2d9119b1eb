/*
 * Takes a snapshot of a Confluence ContentEntityObject. The constructor copies the id, version,
 * latest-version id, creation date and URL path directly. It derives the title, space key, content
 * type and attachment container id through type-specific helpers. All fields are final, so later
 * changes to the source object are not reflected here. The helpers read only their argument and
 * never the fields, which lets the constructor call them before every field is set.
 */
package com.pelneto.accesslog.confluence.listener.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.confluence.ConfluenceContentType;

import java.util.Date;

import javax.annotation.Nullable;

public class ConfluenceContentEntity {
    private final long id;
    @Nullable
    private final String title;
    private final int version;
    private final long latestVersionId;
    @Nullable
    private final String spaceKey;
    private final Date creationDate;
    private final String urlPath;
    @Nullable
    private final ContentType contentType;
    /**
     * Nonzero only for attachments; every other content type stores 0.
     */
    private final long attachmentContainerId;

    public ConfluenceContentEntity(ContentEntityObject contentEntityObject) {
        this.id = contentEntityObject.getId();
        this.title = getTitle(contentEntityObject);
        this.version = contentEntityObject.getVersion();
        this.latestVersionId = contentEntityObject.getLatestVersionId();
        this.spaceKey = getSpaceKey(contentEntityObject);
        this.creationDate = contentEntityObject.getCreationDate();
        this.urlPath = contentEntityObject.getUrlPath();
        this.contentType = getContentType(contentEntityObject);
        this.attachmentContainerId = getContainerId(contentEntityObject);
    }

    /**
     * For an Attachment, returns its container's id; for example, an attachment on page 4711
     * yields 4711. getContainer() must not be null or this throws.
     */
    private long getContainerId(ContentEntityObject contentEntityObject) {
        if (contentEntityObject instanceof Attachment) {
            Attachment attachment = (Attachment) contentEntityObject;
            return attachment.getContainer().getId();
        }

        return 0;
    }

    @Nullable
    private String getTitle(ContentEntityObject contentEntityObject) {
        // For a comment, the recorded title is that of the content holding the comment's latest
        // version; for example, a comment on page "Release notes" is logged as "Release notes".
        // The cast assumes getLatestVersion() returns a Comment.
        if (contentEntityObject instanceof Comment) {
            Comment comment = (Comment) contentEntityObject;
            Comment commentLastVersion = (Comment) comment.getLatestVersion();
            return commentLastVersion.getContainer().getTitle();
        }

        return contentEntityObject.getTitle();
    }

    @Nullable
    private String getSpaceKey(ContentEntityObject contentEntityObject) {
        // A SpaceContentEntityObject reports its own key and a comment reports its space's key.
        // Any other type yields null.
        if (contentEntityObject instanceof SpaceContentEntityObject) {
            SpaceContentEntityObject spaceContentEntityObject = (SpaceContentEntityObject) contentEntityObject;
            return spaceContentEntityObject.getSpaceKey();

        } else if (contentEntityObject instanceof Comment) {
            Comment comment = (Comment) contentEntityObject;
            return comment.getSpace().getKey();
        }
        return null;
    }

    @Nullable
    private ContentType getContentType(ContentEntityObject contentEntityObject) {
        ContentType resultContentType = null;
        ContentTypeEnum contentTypeEnum = contentEntityObject.getTypeEnum();
        // Returns early on a null type enum, because switching on a null enum reference throws
        // NullPointerException.
        if (contentTypeEnum == null) {
            return null;
        }
        // Only BLOG, PAGE, COMMENT and ATTACHMENT are mapped; any other enum value leaves the
        // result null. Blog and page map to Confluence-specific types, while comment and
        // attachment map to the shared common types.
        switch (contentTypeEnum) {
            case BLOG:
                resultContentType = ConfluenceContentType.BLOG_POST;
                break;
            case PAGE:
                resultContentType = ConfluenceContentType.PAGE;
                break;
            case COMMENT:
                resultContentType = CommonContentType.COMMENT;
                break;
            case ATTACHMENT:
                resultContentType = CommonContentType.ATTACHMENT;
                break;
        }
        return resultContentType;
    }

    public long getId() {
        return id;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public long getLatestVersionId() {
        return latestVersionId;
    }

    @Nullable
    public String getSpaceKey() {
        return spaceKey;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getUrlPath() {
        return urlPath;
    }

    @Nullable
    public ContentType getContentType() {
        return contentType;
    }

    public long getAttachmentContainerId() {
        return attachmentContainerId;
    }

    /**
     * Decimal string of the container id, for example "0" for content that is not an attachment.
     */
    public String getContainerIdAsString() { return Long.toString(getAttachmentContainerId()); }

    public String getLatestVersionIdAsString() { return Long.toString(getLatestVersionId()); }
}
