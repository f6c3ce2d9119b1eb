// Stand-in for the outside API com.atlassian.confluence.security.Permission (Confluence security).
package com.atlassian.confluence.security;

public enum Permission
{
    VIEW,
    EDIT,
    EXPORT,
    REMOVE,
    ADMINISTER
}
