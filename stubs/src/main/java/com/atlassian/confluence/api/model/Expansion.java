// Stand-in for the outside API com.atlassian.confluence.api.model.Expansion (Confluence REST API model).
package com.atlassian.confluence.api.model;

import java.util.Objects;

/** One property to expand in a REST API result, e.g. {@code "container"}. */
public final class Expansion
{
    private final String propertyName;

    public Expansion(String propertyName)
    {
        this.propertyName = Objects.requireNonNull(propertyName, "propertyName");
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof Expansion && propertyName.equals(((Expansion) o).propertyName));
    }

    @Override
    public int hashCode()
    {
        return propertyName.hashCode();
    }

    @Override
    public String toString()
    {
        return propertyName;
    }
}
