/*
 * Sortable record columns; key() returns the constant's name, which is used as the column in ORDER
 * BY.
 */
package com.pelneto.accesslog.common.data;

public enum SortKey {

    TIME,
    USER,
    IP_ADDRESS,
    CONTENT_TYPE,
    NEW_CONTENT_DISPLAY_NAME,
    USER_IP, 
    ACTION;

    public String key() {
        return name();
    }
}
