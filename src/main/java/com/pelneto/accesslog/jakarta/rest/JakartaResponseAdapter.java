/*
 * Converts a ServiceResponse into a JAX-RS Response by copying its status code, entity and
 * headers; the private constructor means the class is never instantiated.
 */
package com.pelneto.accesslog.jakarta.rest;

import com.pelneto.accesslog.common.rest.ServiceResponse;

import jakarta.ws.rs.core.Response;

/**
 * Utility for adapting implementations of {@link ServiceResponse} to the {@link Response} interface
 */
public class JakartaResponseAdapter {

    private JakartaResponseAdapter() {

    }

    public static Response toJakarta(final ServiceResponse serviceResponse) {
        final Response.ResponseBuilder builder = Response.status(serviceResponse.getStatusCode());

        // The entity is set only when present, so a null entity leaves the response with no body.
        if(serviceResponse.getEntity() != null) {
            builder.entity(serviceResponse.getEntity());
        }

        // Each name and value pair from getHeaders() is added to the builder through header(name,
        // value).
        serviceResponse.getHeaders().forEach(builder::header);

        return builder.build();
    }
}
