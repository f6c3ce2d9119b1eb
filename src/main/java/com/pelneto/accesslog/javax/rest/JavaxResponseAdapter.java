/*
 * Converts the shared ServiceResponse into a JAX-RS Response, carrying over the status code, the
 * entity when present, and every header.
 */
package com.pelneto.accesslog.javax.rest;

import com.pelneto.accesslog.common.rest.ServiceResponse;

import javax.ws.rs.core.Response;

public class JavaxResponseAdapter {

    private JavaxResponseAdapter() {}

    public static Response toJavax(ServiceResponse serviceResponse) {
        Response.ResponseBuilder builder = Response.status(serviceResponse.getStatusCode());
        // A null entity leaves the built response without a body.
        if (serviceResponse.getEntity() != null) {
            builder.entity(serviceResponse.getEntity());
        }
        // Each header entry is added with its name and value.
        serviceResponse.getHeaders().forEach(builder::header);
        return builder.build();
    }
}
