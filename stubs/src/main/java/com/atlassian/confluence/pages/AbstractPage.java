// Stand-in for the outside API com.atlassian.confluence.pages.AbstractPage (Confluence pages).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

/** Common base of {@link Page} and {@link BlogPost}. */
public abstract class AbstractPage extends SpaceContentEntityObject
{
}
