/*
 * Admin-only JAX-RS resource at /log, adapting javax requests to the shared
 * AccessLogRestResourceExecutor. GET forwards its filter and paging query parameters unchanged to
 * getLog. DELETE forwards the wrapped servlet request to delete. Both results pass through
 * toJavax.
 */
package com.pelneto.accesslog.javax.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.pelneto.accesslog.common.rest.AccessLogRestResourceExecutor;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static com.pelneto.accesslog.javax.rest.JavaxResponseAdapter.toJavax;

@Path("/log")
@AdminOnly
public class JavaxAccessLogRestResource {

    public final AccessLogRestResourceExecutor executor;

    public JavaxAccessLogRestResource(AccessLogRestResourceExecutor executor) {
        this.executor = executor;
    }

    /**
     * Absent query parameters arrive as null for the Integer, String and Long parameters and as
     * empty lists for the List parameters; a repeated parameter such as users=a&users=b fills the
     * list with each value in order.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getLog(
            @QueryParam("page") Integer page,
            @QueryParam("query") String query,
            @QueryParam("sortParams") List<String> sortParams,
            @QueryParam("users") List<String> users,
            @QueryParam("fromTime") Long fromTime,
            @QueryParam("toTime") Long toTime,
            @QueryParam("ipAddresses") List<String> ipAddresses,
            @QueryParam("contentTypes") List<String> contentTypes,
            @QueryParam("contentIds") List<String> contentIds,
            @QueryParam("actions") List<String> actions
    ) {
        return toJavax(executor.getLog(
                page,
                query,
                sortParams,
                users,
                fromTime,
                toTime,
                ipAddresses,
                contentTypes,
                contentIds,
                actions
        ));
    }

    @DELETE
    @ReadOnlyAccessAllowed
    public Response delete(@Context HttpServletRequest request) {
        // Unlike getLog, this hands the executor the request itself, wrapped in
        // JavaxHttpRequestAdapter.
        return toJavax(executor.delete(new JavaxHttpRequestAdapter(request)));
    }

}
