// Stand-in for the outside API com.atlassian.confluence.security.PermissionManager (Confluence security).
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A public class on purpose: the plug-in finds {@code hasPermission(ConfluenceUser, Permission, Object)}
 * by reflection on the runtime class. A replacement must be a public class too, with this method public.
 */
public class PermissionManager
{
    public PermissionManager()
    {
    }

    /** Whether the user (null for anonymous) holds the permission on the target. */
    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target)
    {
        return false;
    }
}
