/*
 * Holds the largest allowed page size, 999, in a class that cannot be instantiated.
 */
package com.pelneto.accesslog.common.util;

public class PaginationUtils {

    public static final int PAGE_SIZE_LIMIT = 999;

    private PaginationUtils() {}
}
