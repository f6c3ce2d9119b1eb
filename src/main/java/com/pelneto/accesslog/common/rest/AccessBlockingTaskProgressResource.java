/*
 * Serves GET /access for administrators and returns, as JSON, the progress object that the access
 * service reports for its access-blocking task. The class-level admin annotation is backed by an
 * explicit check inside the handler. A non-admin caller therefore gets a 403 and a logged error
 * instead of the progress data.
 */
package com.pelneto.accesslog.common.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.access.ProgressTrackingGlobalAccessService;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.Response.ok;
import static javax.ws.rs.core.Response.serverError;

@Path ("/access")
@AdminOnly
public class AccessBlockingTaskProgressResource {
	private static final FormattingLogger log = FormattingLogger.getLogger(AccessBlockingTaskProgressResource.class);

	private final ProgressTrackingGlobalAccessService accessService;
	private final UserUtils userUtils;

	public AccessBlockingTaskProgressResource(ProgressTrackingGlobalAccessService accessService, UserUtils userUtils) {
		this.accessService = accessService;
		this.userUtils = userUtils;
	}

	@GET
	@Produces (MediaType.APPLICATION_JSON)
	public Response get(@Context HttpServletRequest request) {
		// The rejection is built from serverError() and then overridden to status 403, so the
		// client sees Forbidden rather than 500.
		if (!userUtils.isAdmin()) {
			log.error("User %s is not authorized access this resource.", userUtils.getRemoteUserKey());
			return serverError().status(403).build();
		}

		return ok(accessService.accessBlockingTaskProgress()).build();
	}
}
