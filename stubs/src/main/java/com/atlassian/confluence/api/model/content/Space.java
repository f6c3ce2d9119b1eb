// Stand-in for the outside API com.atlassian.confluence.api.model.content.Space (Confluence REST API model).
package com.atlassian.confluence.api.model.content;

import java.util.Objects;

/** A space as the REST API sees it, built with {@link #builder()}. Equal when key and id are equal. */
public class Space implements Container
{
    private final String key;
    private final long id;
    private final String name;

    private Space(SpaceBuilder builder)
    {
        this.key = builder.key;
        this.id = builder.id;
        this.name = builder.name;
    }

    public static SpaceBuilder builder()
    {
        return new SpaceBuilder();
    }

    public String getKey()
    {
        return key;
    }

    /** The id, or 0 when it was not set. */
    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Space))
        {
            return false;
        }
        Space that = (Space) o;
        return id == that.id && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(key, id);
    }

    @Override
    public String toString()
    {
        return "Space{key=" + key + ", id=" + id + "}";
    }

    public static class SpaceBuilder
    {
        private String key;
        private long id;
        private String name;

        SpaceBuilder()
        {
        }

        public SpaceBuilder key(String key)
        {
            this.key = key;
            return this;
        }

        public SpaceBuilder id(long id)
        {
            this.id = id;
            return this;
        }

        public SpaceBuilder name(String name)
        {
            this.name = name;
            return this;
        }

        public Space build()
        {
            return new Space(this);
        }
    }
}
