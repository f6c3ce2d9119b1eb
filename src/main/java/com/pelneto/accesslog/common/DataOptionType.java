/*
 * Kinds of value that data options can be searched for.
 */
package com.pelneto.accesslog.common;

public enum DataOptionType {
    USER,
    IP_ADDRESS,
    CONTENT_TYPE
}
