/*
 * Kinds of recordable access, from content views and edits to login and admin-access events. Each
 * constant carries a property key for its display name.
 */
package com.pelneto.accesslog.common;

public enum Action {
    VIEW("accesslog.action.view"),
    EXPORT("accesslog.action.export"),
    DOWNLOAD("accesslog.action.download"),
    CREATE("accesslog.action.create"),
    UPDATE("accesslog.action.update"),
    DELETE("accesslog.action.delete"),
    USER_LOGIN("accesslog.action.user.login"),
    USER_LOGIN_FAILED("accesslog.action.user.login.failed"),
    USER_LOGOUT("accesslog.action.user.logout"),
    ADMIN_ACCESS_PROVIDED_TO_USER("accesslog.action.user.admin.access.provided"),
    ADMIN_ACCESS_PROVISION_TO_USER_FAILED("accesslog.action.user.admin.access.provision.failed"),
    ADMIN_ACCESS_REMOVED_FOR_USER("accesslog.action.user.admin.access.removed");

    private String displayNameProperty;

    Action(String displayNameProperty) {
        this.displayNameProperty = displayNameProperty;
    }

    /**
     * Returns the key, not the display text; resolving it is left to the caller.
     */
    public String getDisplayNameProperty() {
        return displayNameProperty;
    }
}
