/*
 * Maps the /log REST path onto AccessLogRestResourceExecutor: GET passes its paging, search, sort
 * and filter query parameters to getLog, DELETE passes the adapted request to delete, and both
 * results go through JakartaResponseAdapter.
 */
package com.pelneto.accesslog.jakarta.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.pelneto.accesslog.common.rest.AccessLogRestResourceExecutor;
import com.pelneto.accesslog.jakarta.JakartaHttpRequestAdapter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

@Path("/log")
@AdminOnly
public class JakartaAccessLogRestResource {

    public final AccessLogRestResourceExecutor executor;

    public JakartaAccessLogRestResource(final AccessLogRestResourceExecutor executor) {
        this.executor = executor;
    }

    /**
     * Absent scalar parameters (page, query, fromTime, toTime) arrive as null. Each List collects
     * every repeated occurrence, so ?users=a&users=b gives [a, b], and it is empty when the
     * parameter is absent. A value JAX-RS can't convert, such as page=abc, fails the request
     * before this method runs. The response type, JSON or XML, follows the Accept header.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getLog(@QueryParam("page") final Integer page,
                                  @QueryParam("query") final String query,
                                  @QueryParam("sortParams") final List<String> sortParams,
                                  @QueryParam("users") final List<String> users,
                                  @QueryParam("fromTime") final Long fromTime,
                                  @QueryParam("toTime") final Long toTime,
                                  @QueryParam("ipAddresses") final List<String> ipAddresses,
                                  @QueryParam("contentTypes") final List<String> contentTypes,
                                  @QueryParam("contentIds") final List<String> contentIds,
                                  @QueryParam("actions") final List<String> actions) {
        return JakartaResponseAdapter.toJakarta(executor.getLog(page,
                query,
                sortParams,
                users,
                fromTime,
                toTime,
                ipAddresses,
                contentTypes,
                contentIds,
                actions));
    }

    /**
     * Unlike getLog, delete takes no query parameters and gives the executor the adapted servlet
     * request instead.
     */
    @DELETE
    @ReadOnlyAccessAllowed
    public Response delete(@Context final HttpServletRequest request) {
        return JakartaResponseAdapter.toJakarta(executor.delete(new JakartaHttpRequestAdapter(request)));
    }
}
