// Stand-in for the outside API com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent (Confluence events).
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/** An attachment changed from {@link #getOld()} to {@link #getNew()}. */
public class GeneralAttachmentUpdateEvent
{
    private final Attachment attachment;
    private final Attachment oldAttachment;
    private final Attachment newAttachment;

    public GeneralAttachmentUpdateEvent(Attachment attachment, Attachment oldAttachment, Attachment newAttachment)
    {
        this.attachment = attachment;
        this.oldAttachment = oldAttachment;
        this.newAttachment = newAttachment;
    }

    /** As in Confluence, the updated attachment is the new one. */
    public GeneralAttachmentUpdateEvent(Attachment oldAttachment, Attachment newAttachment)
    {
        this(newAttachment, oldAttachment, newAttachment);
    }

    public Attachment getAttachment()
    {
        return attachment;
    }

    public Attachment getOld()
    {
        return oldAttachment;
    }

    public Attachment getNew()
    {
        return newAttachment;
    }
}
