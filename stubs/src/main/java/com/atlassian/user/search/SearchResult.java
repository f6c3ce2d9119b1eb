// Stand-in for com.atlassian.user.search.SearchResult (Atlassian User library), with only the members this plug-in uses.
package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

/**
 * The result of a user-directory search.
 *
 * @param <T> the element type
 */
public interface SearchResult<T> {

    /** The found elements. */
    Pager<T> pager();
}
