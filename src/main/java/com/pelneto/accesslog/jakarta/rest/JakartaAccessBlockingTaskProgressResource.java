/*
 * Serves GET /access as JSON by handing the request to
 * AccessBlockingTaskProgressResourceExecutor.get and returning its result.
 */
package com.pelneto.accesslog.jakarta.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.rest.AccessBlockingTaskProgressResourceExecutor;
import com.pelneto.accesslog.jakarta.JakartaHttpRequestAdapter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/access")
@AdminOnly
public class JakartaAccessBlockingTaskProgressResource {

    private final AccessBlockingTaskProgressResourceExecutor executor;

    public JakartaAccessBlockingTaskProgressResource(final AccessBlockingTaskProgressResourceExecutor executor) {
        this.executor = executor;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context final HttpServletRequest request) {
        // The request is wrapped in JakartaHttpRequestAdapter so the shared executor does not
        // depend on the jakarta API. Its ServiceResponse becomes a JAX-RS Response with the same
        // status, entity and headers.
        return JakartaResponseAdapter.toJakarta(executor.get(new JakartaHttpRequestAdapter(request)));
    }
}
