// Stand-in for com.atlassian.user.search.page.Pager (Atlassian User library), with only the members this plug-in uses.
package com.atlassian.user.search.page;

/**
 * The results of a search, iterated in order.
 *
 * @param <T> the element type
 */
public interface Pager<T> extends Iterable<T> {
}
