// Stand-in for Confluence's PermissionManager (com.atlassian.confluence.security.PermissionManager): every existing
// user may view all content; nothing else is granted.
package standin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

/** A public class with a public {@code hasPermission}, as the plug-in finds that method by reflection. */
public class ContentPermissionManager extends PermissionManager {
    private final UserAccessor userAccessor;

    public ContentPermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /** VIEW for a user the user accessor knows; false for anonymous users and for every other permission. */
    @Override
    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        return permission == Permission.VIEW && target != null && user != null
                && userAccessor.getUserByKey(user.getKey()) != null;
    }
}
