/*
 * Keeps settings only in an in-memory HashMap, so nothing outlives the instance. It follows the
 * same get/set/remove contract as the database-backed store, and typed reads call the parser only
 * on non-null values.
 */
package com.pelneto.accesslog.common.data;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

public class InMemorySettingsDao implements SettingsDao {

    private final Map<String, String> storage = new HashMap<>();

    @Override
    public @Nullable
    <T> T get(String key, Function<String, T> parser) {
        String value = storage.get(key);

        return value == null ? null : parser.apply(value);
    }

    @Override
    public <T> void set(String key, T value, Function<T, String> toStringMethod) {
        storage.put(key, toStringMethod.apply(value));
    }

    @Override
    public String get(String key) {
        return storage.get(key);
    }

    @Override
    public void set(String key, Object value) {
        // A null value is kept as a null entry, which get then reports the same as a missing key.
        storage.put(key, value == null ? null : String.valueOf(value));
    }

    @Override
    public void remove(String key) {
       storage.remove(key);
    }
}
