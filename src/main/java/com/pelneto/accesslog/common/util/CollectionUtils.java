/*
 * Static null-or-empty checks for arrays, collections and maps; each returns true for null, so
 * callers need no separate null test.
 */
package com.pelneto.accesslog.common.util;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Null-tolerant emptiness checks.
 */
public final class CollectionUtils {

    /**
     * Private so the class is never instantiated.
     */
    private CollectionUtils() {
    }

    public static <T> boolean isArrayEmptyOrNull(@Nullable T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
