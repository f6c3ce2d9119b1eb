// Stand-in for the outside API com.atlassian.confluence.api.model.content.Content (Confluence REST API model).
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * A piece of content as the REST API sees it, built with {@link #builder()}. A comment's container
 * is the {@link Content} it belongs to; a page's container is its {@link Space}.
 */
public class Content implements Container
{
    private final ContentId id;
    private final ContentType type;
    private final String title;
    private final Space space;
    private final Container container;
    private final ContentStatus status;

    private Content(ContentBuilder builder)
    {
        this.id = builder.id;
        this.type = builder.type;
        this.title = builder.title;
        this.space = builder.space;
        this.container = builder.container;
        this.status = builder.status;
    }

    public static ContentBuilder builder()
    {
        return new ContentBuilder();
    }

    public ContentId getId()
    {
        return id;
    }

    public ContentType getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }

    public Space getSpace()
    {
        return space;
    }

    public Container getContainer()
    {
        return container;
    }

    public ContentStatus getStatus()
    {
        return status;
    }

    @Override
    public String toString()
    {
        return "Content{id=" + id + ", type=" + type + ", title=" + title + "}";
    }

    public static class ContentBuilder
    {
        private ContentId id;
        private ContentType type;
        private String title;
        private Space space;
        private Container container;
        private ContentStatus status = ContentStatus.CURRENT;

        ContentBuilder()
        {
        }

        public ContentBuilder id(ContentId id)
        {
            this.id = id;
            return this;
        }

        public ContentBuilder type(ContentType type)
        {
            this.type = type;
            return this;
        }

        public ContentBuilder title(String title)
        {
            this.title = title;
            return this;
        }

        public ContentBuilder space(Space space)
        {
            this.space = space;
            return this;
        }

        public ContentBuilder container(Container container)
        {
            this.container = container;
            return this;
        }

        public ContentBuilder status(ContentStatus status)
        {
            this.status = status;
            return this;
        }

        public Content build()
        {
            return new Content(this);
        }
    }
}
