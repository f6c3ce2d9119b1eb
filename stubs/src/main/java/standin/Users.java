// Stand-in for the host's user directory (SAL UserManager and Confluence UserAccessor) over a list
// of users that the host seeds; the current user is the one the host sets for this thread.
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.UserNameTermQuery;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps seeded users by name; setCurrentUser fixes a per-thread user that getRemoteUser() and
 * getRemoteUserKey() return, while the request overloads look up the request's own remote user
 * name instead.
 */
public class Users implements UserManager, UserAccessor {

    public static class SeededUser implements ConfluenceUser, UserProfile {
        private final UserKey key;
        private final String name;
        private final String fullName;
        private final boolean admin;

        public SeededUser(String key, String name, String fullName, boolean admin) {
            this.key = new UserKey(key);
            this.name = name;
            this.fullName = fullName;
            this.admin = admin;
        }

        @Override public UserKey getKey() { return key; }
        @Override public UserKey getUserKey() { return key; }
        @Override public String getName() { return name; }
        @Override public String getUsername() { return name; }
        @Override public String getFullName() { return fullName; }
        public boolean isAdmin() { return admin; }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Map<String, SeededUser> usersByName = new ConcurrentHashMap<>();
    private final ThreadLocal<SeededUser> currentUser = new ThreadLocal<>();

    public SeededUser add(String key, String name, String fullName, boolean admin) {
        SeededUser user = new SeededUser(key, name, fullName, admin);
        usersByName.put(name, user);
        return user;
    }

    /** Sets the user of the current thread's request; null signs it out. */
    public void setCurrentUser(String name) {
        currentUser.set(name == null ? null : usersByName.get(name));
    }

    @Override
    public UserKey getRemoteUserKey() {
        SeededUser user = currentUser.get();
        return user == null ? null : user.getKey();
    }

    @Override
    public UserProfile getRemoteUser() {
        return currentUser.get();
    }

    @Override
    public UserProfile getRemoteUser(javax.servlet.http.HttpServletRequest request) {
        return getUserProfile(request.getRemoteUser());
    }

    @Override
    public UserProfile getRemoteUser(jakarta.servlet.http.HttpServletRequest request) {
        return getUserProfile(request.getRemoteUser());
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return getUserByKey(userKey);
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return username == null ? null : usersByName.get(username);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        SeededUser user = getUserByKey(userKey);
        return user != null && user.isAdmin();
    }

    @Override
    public SeededUser getUserByKey(UserKey userKey) {
        return usersByName.values().stream().filter(user -> user.getKey().equals(userKey)).findFirst().orElse(null);
    }

    @Override
    public SeededUser getUserByName(String name) {
        return name == null ? null : usersByName.get(name);
    }

    /** Finds users whose name contains the term, ignoring case. */
    @Override
    public com.atlassian.user.search.SearchResult<User> findUsers(Query<User> query) {
        // Only a UserNameTermQuery works in this stub: any other query fails this cast, unlike
        // Confluence, which accepts other query kinds.
        String term = ((UserNameTermQuery) query).getTerm().toLowerCase(Locale.ROOT);
        List<User> found = usersByName.values().stream()
                .filter(user -> user.getName().toLowerCase(Locale.ROOT).contains(term))
                .collect(Collectors.toList());
        return () -> found::iterator;
    }
}
