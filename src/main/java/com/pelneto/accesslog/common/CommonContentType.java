/*
 * Built-in ContentType constants for plugin record-deletion events, comments, attachments and user
 * events, each with a display-name property key.
 */
package com.pelneto.accesslog.common;

public enum CommonContentType implements ContentType {
    ACCESS_LOG_PLUGIN_EVENT("accesslog.content.type.plugin.all.records.delete.event"),
    COMMENT("accesslog.content.type.comment"),
    ATTACHMENT("accesslog.content.type.attachment"),
    USER_EVENT("accesslog.content.type.user.event");

    private final String displayNameProperty;

    CommonContentType(String displayNameProperty) {
        this.displayNameProperty = displayNameProperty;
    }

    /**
     * Returns the constant's own name, e.g. COMMENT, so renaming a constant changes this value.
     */
    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getDisplayNameProperty() {
        return displayNameProperty;
    }
}
