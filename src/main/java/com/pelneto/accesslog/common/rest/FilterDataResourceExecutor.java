/*
 * Provides an admin-only lookup of filter options. It forwards the option type and param to
 * DataOptionsProvider.findDataOptions, with the third argument fixed to false, and returns the
 * result. Non-admins get a 403 and an error log entry with their user key.
 */
package com.pelneto.accesslog.common.rest;

import com.pelneto.accesslog.common.DataOptionType;
import com.pelneto.accesslog.common.DataOptionsProvider;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.UserUtils;

public class FilterDataResourceExecutor {
    private static final FormattingLogger log = FormattingLogger.getLogger(FilterDataResourceExecutor.class);
    private final DataOptionsProvider dataOptionsProvider;
    private final UserUtils userUtils;

    public FilterDataResourceExecutor(DataOptionsProvider dataOptionsProvider, UserUtils userUtils) {
        this.dataOptionsProvider = dataOptionsProvider;
        this.userUtils = userUtils;
    }

    public ServiceResponse getObjectOptions(DataOptionType option, String param) {
        if (!userUtils.isAdmin()) {
            log.error("User %s is not authorized to view audit trail.", userUtils.getRemoteUserKey());
            return ServiceResponse.serverError().status(403).build();
        }

        // param is passed through unchecked, so any filtering or validation of it is left to the
        // provider.
        return ServiceResponse.ok(dataOptionsProvider.findDataOptions(option, param, false)).build();
    }
}
