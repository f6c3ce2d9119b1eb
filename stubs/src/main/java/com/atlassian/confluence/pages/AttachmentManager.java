// Stand-in for the outside API com.atlassian.confluence.pages.AttachmentManager (Confluence pages).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

public interface AttachmentManager
{
    /** The attachment with this id, or null. */
    Attachment getAttachment(long id);

    /** The current version of the named attachment of the content, or null. */
    Attachment getAttachment(ContentEntityObject content, String fileName);

    /** The given version of the named attachment of the content, or null. */
    Attachment getAttachment(ContentEntityObject content, String fileName, int version);

    /** The current version of every attachment of the content; empty if none. */
    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);
}
