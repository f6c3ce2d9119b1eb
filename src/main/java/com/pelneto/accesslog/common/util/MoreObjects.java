package com.pelneto.accesslog.common.util;

/**
 * A small copy of Guava's {@code MoreObjects.toStringHelper}: builds strings such as
 * {@code SimpleName{a=1, b=x}}. Null values are printed as {@code null}.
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
            values.append(name).append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            return className + '{' + values + '}';
        }
    }
}
