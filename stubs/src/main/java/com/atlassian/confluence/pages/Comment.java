// Stand-in for the outside API com.atlassian.confluence.pages.Comment (Confluence pages).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;

/** A comment on some content (its container); a reply also has a parent comment. */
public class Comment extends ContentEntityObject
{
    public static final String CONTENT_TYPE = "comment";

    private ContentEntityObject container;
    private Comment parent;

    public Comment()
    {
    }

    @Override
    public String getType()
    {
        return CONTENT_TYPE;
    }

    public ContentEntityObject getContainer()
    {
        return container;
    }

    public void setContainer(ContentEntityObject container)
    {
        this.container = container;
    }

    /** The comment this one replies to, or null for a top-level comment. */
    public Comment getParent()
    {
        return parent;
    }

    public void setParent(Comment parent)
    {
        this.parent = parent;
    }

    /**
     * The space of the container; for a comment on an attachment, the space of the attachment's container. Null
     * when there is no such space.
     */
    public Space getSpace()
    {
        ContentEntityObject spaceContent =
            container instanceof Attachment ? ((Attachment) container).getContainer() : container;
        return spaceContent instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) spaceContent).getSpace() : null;
    }

    @Override
    protected String getDefaultUrlPath()
    {
        String base = container != null ? container.getUrlPath() : "/pages/viewpage.action";
        return base + (base.contains("?") ? "&" : "?") + "focusedCommentId=" + getId() + "#comment-" + getId();
    }
}
