/*
 * Maps the /config REST path onto ConfigRestResourceExecutor: GET returns getConfig()'s result as
 * JSON or XML, and POST hands the form fields and the adapted request to setConfig. Each
 * ServiceResponse is converted by JakartaResponseAdapter.
 */
package com.pelneto.accesslog.jakarta.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.pelneto.accesslog.common.rest.ConfigRestResourceExecutor;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.jakarta.JakartaHttpRequestAdapter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Set;

import javax.annotation.Nullable;

@Path("/config")
@AdminOnly
public class JakartaConfigRestResource {
    private static final FormattingLogger log = FormattingLogger.getLogger(JakartaConfigRestResource.class);
    private final ConfigRestResourceExecutor executor;

    public JakartaConfigRestResource(final ConfigRestResourceExecutor executor) {
        this.executor = executor;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getConfig() {
        return JakartaResponseAdapter.toJakarta(executor.getConfig());
    }

    /**
     * Missing form fields take JAX-RS defaults for primitives, so an absent retentionPeriod or
     * numberOfRecordsPerPage arrives as 0, and an absent writeToSyslog or writeToFile as false.
     * The boxed syslogFacility and syslogLevel stay null when absent. sensitiveFields gathers
     * every repeated field into a set, so duplicate values collapse to one. eventsConfigMap is
     * passed on as raw JSON text and is not parsed here.
     */
    @POST
    @ReadOnlyAccessAllowed
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response setConfig(@FormParam("retentionPeriod") final int retentionPeriod,
                                     @FormParam("numberOfRecordsPerPage") final int numberOfRecordsPerPage,
                                     @FormParam("sensitiveFields") final Set<String> sensitiveFields,
                                     @FormParam("writeToSyslog") final boolean writeToSyslog,
                                     @FormParam("syslogHost") final String syslogHost,
                                     @Nullable @FormParam("syslogFacility") final Integer syslogFacility,
                                     @Nullable @FormParam("syslogLevel") final Integer syslogLevel,
                                     @FormParam("writeToFile") final boolean writeToFile,
                                     @FormParam("filePath") final String filePath,
                                     @FormParam("eventsConfigMap") final String eventsConfigMapJson,
                                     @Context final HttpServletRequest request) {
        // The arguments keep the declared order of setConfig's parameters, so a reordering on
        // either side must be matched on the other.
        return JakartaResponseAdapter.toJakarta(executor.setConfig(
                retentionPeriod,
                numberOfRecordsPerPage,
                sensitiveFields,
                writeToSyslog,
                syslogHost,
                syslogFacility,
                syslogLevel,
                writeToFile,
                filePath,
                eventsConfigMapJson,
                new JakartaHttpRequestAdapter(request)));
    }
}
