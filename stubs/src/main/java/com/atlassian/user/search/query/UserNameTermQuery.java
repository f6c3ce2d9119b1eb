// Stand-in for com.atlassian.user.search.query.UserNameTermQuery (Atlassian User library), with only the members this plug-in uses.
package com.atlassian.user.search.query;

import com.atlassian.user.User;

/**
 * Finds users by user name: the term is matched with the given rule, e.g. {@code "contains"}.
 */
public class UserNameTermQuery implements Query<User> {
    private final String term;
    private final String matchingRule;

    public UserNameTermQuery(String term, String matchingRule) {
        this.term = term;
        this.matchingRule = matchingRule;
    }

    /** The text to match. */
    public String getTerm() {
        return term;
    }

    /** How to match it, e.g. {@code "contains"}. */
    public String getMatchingRule() {
        return matchingRule;
    }

    @Override
    public String toString() {
        return "UserNameTermQuery{" + matchingRule + " " + term + "}";
    }
}
