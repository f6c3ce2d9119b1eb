/*
 * Parses numbers leniently, returning null instead of throwing when the text is not a valid
 * number.
 */
package com.pelneto.accesslog.common.util;

import javax.annotation.Nullable;

public class NumberUtils {

    public static Integer parseInt(@Nullable String str) {
        Integer result = null;
        try {
            // A null string also ends up as null, because Integer.parseInt and Long.parseLong
            // throw NumberFormatException for null.
            result = Integer.parseInt(str);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    public static Long parseLong(@Nullable String str) {
        Long result = null;
        try {
            result = Long.parseLong(str);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    private NumberUtils() {}
}
