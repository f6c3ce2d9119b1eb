/*
 * Admin-only JAX-RS endpoint at /access. GET wraps the servlet request in JavaxHttpRequestAdapter,
 * lets the shared executor build a ServiceResponse, and converts that result with toJavax. This
 * class holds no logic of its own beyond adapting types between javax and the shared code.
 */
package com.pelneto.accesslog.javax.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.rest.AccessBlockingTaskProgressResourceExecutor;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static com.pelneto.accesslog.javax.rest.JavaxResponseAdapter.toJavax;

@Path ("/access")
@AdminOnly
public class JavaxAccessBlockingTaskProgressResource {

    private final AccessBlockingTaskProgressResourceExecutor executor;

    public JavaxAccessBlockingTaskProgressResource(AccessBlockingTaskProgressResourceExecutor executor) {
        this.executor = executor;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request) {
        return toJavax(executor.get(new JavaxHttpRequestAdapter(request)));
    }

}
