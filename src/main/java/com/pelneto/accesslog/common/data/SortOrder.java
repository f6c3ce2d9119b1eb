/*
 * Sort direction; the constant's name is written directly into ORDER BY text.
 */
package com.pelneto.accesslog.common.data;

public enum SortOrder {

    ASC,
    DESC
}
