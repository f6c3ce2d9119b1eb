// Stand-in for the outside API com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent (Confluence events).
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/**
 * Unlike Confluence's event, takes no source object and extends no event class.
 */
public class GeneralAttachmentRemoveEvent
{
    private final Attachment attachment;

    public GeneralAttachmentRemoveEvent(Attachment attachment)
    {
        this.attachment = attachment;
    }

    public Attachment getAttachment()
    {
        return attachment;
    }
}
