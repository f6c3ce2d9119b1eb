// Stand-in for the outside API com.atlassian.confluence.api.model.Depth (Confluence REST API model).
package com.atlassian.confluence.api.model;

/**
 * How deep a child or space content query goes. {@link #toString()} gives the lower-case value
 * used in REST requests ({@code "root"}, {@code "all"}).
 */
public enum Depth
{
    ROOT("root"),
    ALL("all");

    private final String value;

    Depth(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
