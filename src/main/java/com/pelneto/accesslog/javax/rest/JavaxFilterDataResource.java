/*
 * Admin-only JAX-RS resource at /filter. It hands the option type and search parameter taken from
 * the path to the shared executor and converts its result with toJavax.
 */
package com.pelneto.accesslog.javax.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.DataOptionType;
import com.pelneto.accesslog.common.rest.FilterDataResourceExecutor;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static com.pelneto.accesslog.javax.rest.JavaxResponseAdapter.toJavax;

@Path("/filter")
@AdminOnly
public class JavaxFilterDataResource {

    private final FilterDataResourceExecutor executor;

    public JavaxFilterDataResource(final FilterDataResourceExecutor executor) {
        this.executor = executor;
    }

    /**
     * JAX-RS converts the first segment to DataOptionType, so a name that does not convert fails
     * before this method runs; param is a single path segment and cannot contain a slash.
     */
    @Path("/{option}/{param}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getObjectOptions(@PathParam("option") DataOptionType option,
                                     @PathParam("param") String param) {
        return toJavax(executor.getObjectOptions(option,param));
    }
}
