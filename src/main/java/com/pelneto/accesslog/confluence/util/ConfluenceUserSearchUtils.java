/*
 * Searches Confluence users whose name contains a given substring and returns up to maxResults
 * options. Each option pairs the user key value with the user name. A search error is logged, and
 * the list is returned as it stands.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.UserNameTermQuery;
import com.pelneto.accesslog.common.DataOption;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserSearchUtils;
import com.pelneto.accesslog.common.util.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Spliterator;

public class ConfluenceUserSearchUtils implements UserSearchUtils {

    private final static FormattingLogger log = FormattingLogger
            .getLogger(ConfluenceUserSearchUtils.class);

    private final UserUtils userUtils;
    private final UserAccessor userAccessor;

    public ConfluenceUserSearchUtils(UserUtils userUtils, UserAccessor userAccessor) {
        this.userUtils = userUtils;
        this.userAccessor = userAccessor;
    }

    @Override
    public List<DataOption> findUsers(String usernameSubstr, int maxResults) {
        List<DataOption> result = new ArrayList<>();
        try {
            Pager<User> pager = userAccessor.findUsers(
                    new UserNameTermQuery(usernameSubstr, "contains")).pager();
            // one spliterator for the whole loop, so each step moves on to the next user
            Spliterator<User> users = pager.spliterator();
            // A maxResults of zero or less skips the loop and gives an empty list. tryAdvance
            // returns false once the pager runs out, which ends the loop early.
            for (int i = 0; i < maxResults; i++) {
                if (!users.tryAdvance(user ->
                        result.add(DataOption.create(
                                userUtils.getUserKeyValueByName(user.getName()),
                                user.getName())))) {
                    break;
                }
            }
        } catch (EntityException e) {
            log.error(e, "Error while searching for users.");
        }
        return result;
    }
}
