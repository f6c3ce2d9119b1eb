// Stand-in for the outside API com.atlassian.confluence.api.model.Expansions (Confluence REST API model).
package com.atlassian.confluence.api.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** An immutable list of {@link Expansion}s. */
public final class Expansions
{
    public static final Expansions EMPTY = new Expansions(new Expansion[0]);

    private final Expansion[] expansions;

    private Expansions(Expansion[] expansions)
    {
        this.expansions = expansions;
    }

    public static Expansions of(String... propertyNames)
    {
        return new Expansions(Arrays.stream(propertyNames).map(Expansion::new).toArray(Expansion[]::new));
    }

    /** A fresh copy of the expansions. */
    public Expansion[] toArray()
    {
        return expansions.clone();
    }

    public boolean canExpand(String propertyName)
    {
        return Arrays.stream(expansions).anyMatch(e -> e.getPropertyName().equals(propertyName));
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof Expansions && Arrays.equals(expansions, ((Expansions) o).expansions));
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(expansions);
    }

    @Override
    public String toString()
    {
        List<String> names = Arrays.stream(expansions).map(Expansion::getPropertyName).collect(Collectors.toList());
        return String.join(",", names);
    }
}
