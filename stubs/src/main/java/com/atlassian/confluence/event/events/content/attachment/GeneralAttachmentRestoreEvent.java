// Stand-in for the outside API com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRestoreEvent (Confluence events).
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/**
 * Unlike Confluence's event, takes no source object and extends no event class.
 */
public class GeneralAttachmentRestoreEvent
{
    private final Attachment attachment;

    public GeneralAttachmentRestoreEvent(Attachment attachment)
    {
        this.attachment = attachment;
    }

    public Attachment getAttachment()
    {
        return attachment;
    }
}
