// Stand-in for com.atlassian.sal.api.component.ComponentLocator (Atlassian SAL API), with only the members this plug-in uses.
package com.atlassian.sal.api.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static look-up of host components. The host registers each component under its type.
 */
public final class ComponentLocator {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentLocator() {
    }

    /** The component registered under exactly this type, or null when there is none. */
    public static <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    /** Registers the component under the type, replacing an earlier one; null removes it. */
    public static <T> void register(Class<T> type, T component) {
        if (component == null) {
            COMPONENTS.remove(type);
        } else {
            COMPONENTS.put(type, type.cast(component));
        }
    }
}
