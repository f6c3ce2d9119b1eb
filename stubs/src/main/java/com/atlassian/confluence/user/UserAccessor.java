// Stand-in for the outside API com.atlassian.confluence.user.UserAccessor (Confluence users).
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.query.Query;

public interface UserAccessor
{
    /** The user with this key, or null (also for a null key). */
    ConfluenceUser getUserByKey(UserKey userKey);

    /** The user with this name, or null. */
    ConfluenceUser getUserByName(String name);

    SearchResult<User> findUsers(Query<User> query) throws EntityException;
}
