package com.pelneto.accesslog.common.rest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A response of the shared REST executors, independent of the JAX-RS flavour; the javax and
 * jakarta resources turn it into their own {@code Response}. Shaped after JAX-RS:
 * {@code ServiceResponse.ok(entity).build()}, {@code ServiceResponse.serverError().status(403).build()}.
 */
public final class ServiceResponse {

    private final int statusCode;
    @Nullable
    private final Object entity;
    private final Map<String, Object> headers;

    private ServiceResponse(Builder builder) {
        this.statusCode = builder.statusCode;
        this.entity = builder.entity;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
    }

    /**
     * 200 without an entity.
     */
    public static Builder ok() {
        return status(200);
    }

    /**
     * 200 with the given entity, which may be null.
     */
    public static Builder ok(@Nullable Object entity) {
        return ok().entity(entity);
    }

    /**
     * 500 without an entity.
     */
    public static Builder serverError() {
        return status(500);
    }

    public static Builder status(int statusCode) {
        return new Builder().status(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public Object getEntity() {
        return entity;
    }

    /**
     * Header name to value, in the order set; never null.
     */
    public Map<String, Object> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "ServiceResponse{statusCode=" + statusCode + ", entity=" + entity + ", headers=" + headers + '}';
    }

    public static final class Builder {
        private int statusCode = 200;
        @Nullable
        private Object entity;
        private final Map<String, Object> headers = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder status(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder entity(@Nullable Object entity) {
            this.entity = entity;
            return this;
        }

        public ServiceResponse build() {
            return new ServiceResponse(this);
        }
    }
}
