/*
 * Returns, as JSON, the data options that the options provider finds for an option type and a
 * match pattern, both taken from the URL path. The JAX-RS runtime converts the option segment to
 * DataOptionType before the handler runs. Non-admin callers get a 403 and a logged error.
 */
package com.pelneto.accesslog.common.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.DataOptionType;
import com.pelneto.accesslog.common.DataOptionsProvider;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;

@Path("/filter")
@AdminOnly
public class FilterDataResource {

    private static final FormattingLogger log = FormattingLogger.getLogger(FilterDataResource.class);

    private final DataOptionsProvider dataOptionsProvider;
    private final UserUtils userUtils;

    public FilterDataResource(DataOptionsProvider dataOptionsProvider, UserUtils userUtils) {
        this.dataOptionsProvider = dataOptionsProvider;
        this.userUtils = userUtils;
    }

    @Path("/{option}/{param}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getObjectOptions(@PathParam("option") DataOptionType option,
                                     @PathParam("param") String matchPattern) {
        if (!userUtils.isAdmin()) {
            log.error("User %s is not authorized to view audit trail.", userUtils.getRemoteUserKey());
            return Response.serverError().status(HttpStatus.SC_FORBIDDEN).build();
        }
        // The third argument is passed as a fixed false for every request to this endpoint.
        return Response.ok(dataOptionsProvider.findDataOptions(option, matchPattern, false)).build();
    }
}
