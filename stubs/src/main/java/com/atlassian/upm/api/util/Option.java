// Stand-in for com.atlassian.upm.api.util.Option (Atlassian UPM API), with only the members this plug-in uses.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A value that may be absent: {@link #some} holds one, {@link #none} holds none.
 *
 * @param <A> the value type
 */
public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    /** An option holding the value. @throws NullPointerException if the value is null */
    public static <A> Option<A> some(A value) {
        return new Option<>(Objects.requireNonNull(value, "value"));
    }

    /** The empty option. */
    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    /** Whether a value is present. */
    public boolean isDefined() {
        return value != null;
    }

    /** The value. @throws NoSuchElementException if there is none */
    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none().get()");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && Objects.equals(value, ((Option<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
