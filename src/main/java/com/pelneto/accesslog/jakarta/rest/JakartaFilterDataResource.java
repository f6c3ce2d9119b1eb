/*
 * Serves GET /filter/{option}/{param}, returning as JSON what
 * FilterDataResourceExecutor.getObjectOptions gives for that option and parameter.
 */
package com.pelneto.accesslog.jakarta.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.DataOptionType;
import com.pelneto.accesslog.common.rest.FilterDataResourceExecutor;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/filter")
@AdminOnly
public class JakartaFilterDataResource {

    private final FilterDataResourceExecutor executor;

    public JakartaFilterDataResource(final FilterDataResourceExecutor executor) {
        this.executor = executor;
    }

    /**
     * Both segments are needed for this path to match. The JAX-RS runtime converts the option
     * segment to DataOptionType before the call, so a segment it can't convert fails the request
     * without reaching the executor.
     */
    @GET
    @Path("/{option}/{param}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getObjectOptions(@PathParam("option") final DataOptionType option, @PathParam("param") final String param) {
        return JakartaResponseAdapter.toJakarta(executor.getObjectOptions(option, param));
    }
}
