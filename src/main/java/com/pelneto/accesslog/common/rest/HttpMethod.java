package com.pelneto.accesslog.common.rest;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * HTTP request methods. Methods not listed here (WebDAV's PROPFIND, MKCOL, LOCK, ...) map to
 * {@link #OTHER}, so every request gets a method.
 */
public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    OPTIONS,
    PATCH,
    TRACE,
    CONNECT,
    /**
     * Any method not listed above, or none.
     */
    OTHER;

    /**
     * Case-insensitive; never null, never throws.
     */
    public static HttpMethod fromString(@Nullable String method) {
        if (method == null) {
            return OTHER;
        }
        String name = method.trim().toUpperCase(Locale.ROOT);
        for (HttpMethod value : values()) {
            if (value != OTHER && value.name().equals(name)) {
                return value;
            }
        }
        return OTHER;
    }
}
