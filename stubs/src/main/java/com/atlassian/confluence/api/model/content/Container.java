// Stand-in for the outside API com.atlassian.confluence.api.model.content.Container (Confluence REST API model).
package com.atlassian.confluence.api.model.content;

/** Something that contains content: a {@link Content} or a {@link Space}. */
public interface Container
{
}
