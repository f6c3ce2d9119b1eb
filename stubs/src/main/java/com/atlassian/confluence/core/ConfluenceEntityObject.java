// Stand-in for the outside API com.atlassian.confluence.core.ConfluenceEntityObject (Confluence core).
package com.atlassian.confluence.core;

import java.util.Date;

/**
 * Base of Confluence's persistent objects: an id and a creation date. Two objects are equal when
 * they are of the same class and carry the same non-zero id; unsaved objects (id 0) are equal only
 * to themselves.
 */
public class ConfluenceEntityObject
{
    private long id;
    private Date creationDate;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ConfluenceEntityObject that = (ConfluenceEntityObject) o;
        return id != 0 && id == that.id;
    }

    @Override
    public int hashCode()
    {
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + id + "}";
    }
}
