// Stand-in for the outside API com.atlassian.confluence.pages.PageManager (Confluence pages).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;

import java.util.Calendar;

public interface PageManager extends ContentEntityManager
{
    /** The page or blog post with this id, or null. */
    AbstractPage getAbstractPage(long id);

    /** The current page with this title in the space, or null. */
    Page getPage(String spaceKey, String title);

    /** The blog post with this title in the space, posted on the day of {@code day}, or null. */
    BlogPost getBlogPost(String spaceKey, String title, Calendar day);
}
