package com.pelneto.accesslog.common.util;

import java.util.Arrays;

/**
 * A small copy of Guava's {@code MoreObjects.toStringHelper}: builds strings such as
 * {@code SimpleName{a=1, b=x}}. Null values are printed as {@code null}; arrays are printed by
 * content.
 */
public final class MoreObjects {

    private MoreObjects() {
    }

    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static ToStringHelper toStringHelper(Class<?> clazz) {
        return new ToStringHelper(clazz.getSimpleName());
    }

    public static ToStringHelper toStringHelper(String className) {
        return new ToStringHelper(className);
    }

    /**
     * Collects name/value pairs in the order added.
     */
    public static final class ToStringHelper {
        private final String className;
        private final StringBuilder values = new StringBuilder();
        private boolean first = true;

        private ToStringHelper(String className) {
            this.className = className;
        }

        public ToStringHelper add(String name, Object value) {
            if (!first) {
                values.append(", ");
            }
            first = false;
            values.append(name).append('=').append(valueToString(value));
            return this;
        }

        public ToStringHelper add(String name, boolean value) {
            return add(name, (Object) value);
        }

        public ToStringHelper add(String name, int value) {
            return add(name, (Object) value);
        }

        public ToStringHelper add(String name, long value) {
            return add(name, (Object) value);
        }

        public ToStringHelper add(String name, double value) {
            return add(name, (Object) value);
        }

        private static String valueToString(Object value) {
            if (value != null && value.getClass().isArray()) {
                String s = Arrays.deepToString(new Object[]{value});
                return s.substring(1, s.length() - 1);
            }
            return String.valueOf(value);
        }

        @Override
        public String toString() {
            return className + '{' + values + '}';
        }
    }
}
