/*
 * Checks whether a user may view a piece of Confluence content by calling
 * PermissionManager.hasPermission through reflection. The public check looks up the user object by
 * key, passes it to the reflective helper, and logs a debug line on denial. The helper tries a
 * hasPermission signature that takes ConfluenceUser, then one that takes com.atlassian.user.User.
 * Any failure counts as no permission.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserUtils;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

public class ConfluenceUserPermissionsUtils {

    private final static FormattingLogger log = FormattingLogger.getLogger(ConfluenceUserPermissionsUtils.class);
    private final PermissionManager permissionManager;
    private final UserAccessor userAccessor;
    private final UserUtils userUtils;

    public ConfluenceUserPermissionsUtils(PermissionManager permissionManager,
                                          UserAccessor userAccessor, UserUtils userUtils) {
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
        this.userUtils = userUtils;
    }


    public boolean isUserHasViewPermissions(@Nullable UserKey userKey, ConfluenceEntityObject contentEntityObject) {
        // The user object is kept as a plain Object, so it can be passed to whichever
        // hasPermission signature the reflective lookup finds.
        Object userObj = userAccessor.getUserByKey(userKey); // ConfluenceUser
        boolean isPermitted = invokeHasPermission(userObj, Permission.VIEW, contentEntityObject);
        if (!isPermitted) {
            // This line is logged only on denial. It names the user and the content id.
            log.debug("User %s is not allowed to see content with id %d.", userUtils.getUserName(userKey),
                    contentEntityObject.getId());
        }
        return isPermitted;
    }

    /**
     * Returns false on any reflective failure, so an error never grants access. Only a missing
     * method (NoSuchMethodException) leads to the older User signature. If the ConfluenceUser
     * class itself cannot be loaded, the outer catch returns false without trying that signature.
     */
    private boolean invokeHasPermission(Object userObj, Permission permission, Object target) {
        try {
            // 1) try ConfluenceUser
            Method hasPermissionMethod = permissionManager.getClass().getMethod(
                    "hasPermission",
                    Class.forName("com.atlassian.confluence.user.ConfluenceUser"),
                    Permission.class,
                    Object.class
            );
            // invoke returns an Object, which is cast to Boolean and unboxed for the return.
            return (Boolean) hasPermissionMethod.invoke(permissionManager, userObj, permission, target);
        } catch (NoSuchMethodException e1) {
            // 2) try older User
            try {
                Method hasPermissionMethod = permissionManager.getClass().getMethod(
                        "hasPermission",
                        Class.forName("com.atlassian.user.User"),
                        Permission.class,
                        Object.class
                );
                return (Boolean) hasPermissionMethod.invoke(permissionManager, userObj, permission, target);
            } catch (Exception e2) {
                log.error("Error calling old hasPermission(User, ...) via reflection", e2);
                return false;
            }
        } catch (Exception e) {
            log.error("Error invoking hasPermission reflectively", e);
            return false;
        }
    }
}
