/*
 * Names a kind of logged content and its display-name property key.
 */
package com.pelneto.accesslog.common;

public interface ContentType {

    String getName();

    String getDisplayNameProperty();
}
