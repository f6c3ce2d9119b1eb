// Stand-in for com.atlassian.user.search.query.Query (Atlassian User library).
package com.atlassian.user.search.query;

/**
 * A user-directory search query.
 *
 * @param <T> the type of the elements it finds
 */
public interface Query<T> {
}
