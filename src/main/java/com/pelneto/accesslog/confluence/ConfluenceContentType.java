/*
 * Lists the Confluence content kinds the access log can record, each tied to a message key for its
 * display name. getName returns the constant's name, so PAGE yields "PAGE".
 */
package com.pelneto.accesslog.confluence;

import com.pelneto.accesslog.common.ContentType;
import com.google.common.collect.ImmutableList;

import java.util.List;

public enum ConfluenceContentType
        implements ContentType {
    PAGE("accesslog.content.type.page"),
    BLOG_POST("accesslog.content.type.blog.post"),
    SPACE("accesslog.content.type.space"),
    MACRO("accesslog.content.type.macro");

    private String displayNameProperty;

    ConfluenceContentType(String displayNameProperty) {
        this.displayNameProperty = displayNameProperty;
    }

    @Override
    public String getDisplayNameProperty() {
        return displayNameProperty;
    }

    @Override
    public String getName() {
        return this.name();
    }

    /**
     * Holds only PAGE and BLOG_POST, in that order, in an immutable list.
     */
    public static List<ContentType> ACCESS_LOG_ABSTRACT_PAGE_CONTENT_TYPES = ImmutableList.of(PAGE, BLOG_POST);
}
