// Stand-in for the outside API com.atlassian.confluence.api.model.content.MacroInstance (Confluence REST API model).
package com.atlassian.confluence.api.model.content;

/** A macro placed in some content: its name (e.g. {@code "code"}) and body. */
public class MacroInstance
{
    private final String name;
    private final String body;

    public MacroInstance(String name, String body)
    {
        this.name = name;
        this.body = body;
    }

    public String getName()
    {
        return name;
    }

    public String getBody()
    {
        return body;
    }

    @Override
    public String toString()
    {
        return "MacroInstance{name=" + name + "}";
    }
}
