/*
 * Contract for a settings store that keeps values as text, converted by caller-supplied parse and
 * format functions.
 */
package com.pelneto.accesslog.common.data;

import java.util.function.Function;

import javax.annotation.Nullable;

public interface SettingsDao {

    @Nullable String get(String key);

    @Nullable <T> T get(String key, Function<String, T> parser);

    <T> void set(String key, T value, Function<T, String> toStringMethod);

    void set(String key, Object value);

    void remove(String key);
}
