/*
 * Admin-only JAX-RS resource at /config. GET returns the executor's current configuration. POST
 * reads the settings from form fields and passes them, with the wrapped request, to the executor's
 * setConfig. Both results are converted with toJavax.
 */
package com.pelneto.accesslog.javax.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.pelneto.accesslog.common.rest.ConfigRestResourceExecutor;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;

import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static com.pelneto.accesslog.javax.rest.JavaxResponseAdapter.toJavax;

@Path ("/config")
@AdminOnly
public class JavaxConfigRestResource {
    private static final FormattingLogger log = FormattingLogger.getLogger(JavaxConfigRestResource.class);
    private final ConfigRestResourceExecutor executor;

    public JavaxConfigRestResource(final ConfigRestResourceExecutor executor) {
        this.executor = executor;
    }

    @GET
    @Produces ({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getConfig() {
        return toJavax(executor.getConfig());
    }

    // Missing int and boolean form fields become 0 and false, while the two nullable Integer
    // fields become null. Repeated sensitiveFields values are collected into the Set, with
    // duplicates dropped. A non-numeric value for an int field fails conversion before this method
    // runs. The eventsConfigMap field arrives as a raw JSON string and is passed on unparsed.
    @POST
    @ReadOnlyAccessAllowed
    @Produces ({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response setConfig(@FormParam ("retentionPeriod") final int retentionPeriod,
                              @FormParam ("numberOfRecordsPerPage") final int numberOfRecordsPerPage,
                              @FormParam ("sensitiveFields") final Set<String> sensitiveFields,
                              @FormParam ("writeToSyslog") final boolean writeToSyslog,
                              @FormParam ("syslogHost") final String syslogHost,
                              @Nullable @FormParam ("syslogFacility") final Integer syslogFacility,
                              @Nullable @FormParam ("syslogLevel") final Integer syslogLevel,
                              @FormParam ("writeToFile") final boolean writeToFile,
                              @FormParam ("filePath") final String filePath,
                              @FormParam ("eventsConfigMap") final String eventsConfigMapJson,
                              @Context HttpServletRequest request) {
        // The arguments must stay in the order of the executor's signature; several share a type
        // (three Strings, two booleans, two ints), so a swap would still compile.
        return toJavax(executor.setConfig(retentionPeriod,numberOfRecordsPerPage,sensitiveFields,writeToSyslog,syslogHost,syslogFacility,syslogLevel,writeToFile,filePath,eventsConfigMapJson,new JavaxHttpRequestAdapter(request)));
    }
}
