/*
 * Returns the progress of the access-blocking task that ProgressTrackingGlobalAccessService
 * reports, but only to administrators. A non-admin caller gets a 403 response, and the attempt is
 * logged with that caller's user key. The request argument is not read.
 */
package com.pelneto.accesslog.common.rest;

import com.pelneto.accesslog.common.access.ProgressTrackingGlobalAccessService;
import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserUtils;

public class AccessBlockingTaskProgressResourceExecutor {
    private static final FormattingLogger log = FormattingLogger.getLogger(AccessBlockingTaskProgressResourceExecutor.class);
    private final ProgressTrackingGlobalAccessService accessService;
    private final UserUtils userUtils;

    public AccessBlockingTaskProgressResourceExecutor(ProgressTrackingGlobalAccessService accessService,
                                                      UserUtils userUtils) {
        this.accessService = accessService;
        this.userUtils = userUtils;
    }

    public ServiceResponse get(GenericHttpRequest request) {
        // The admin check runs before the access service is called, so a rejected caller never
        // triggers a progress read.
        if (!userUtils.isAdmin()) {
            log.error("User %s is not authorized access this resource.", userUtils.getRemoteUserKey());
            return ServiceResponse.serverError().status(403).build();
        }

        return ServiceResponse.ok(accessService.accessBlockingTaskProgress()).build();
    }
}
