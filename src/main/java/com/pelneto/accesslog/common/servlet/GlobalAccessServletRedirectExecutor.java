/*
 * First gate run by the servlet executors. When the global access service reports the plugin as
 * inaccessible, it redirects to the status page and returns true, telling the caller to stop
 * handling the request.
 */
package com.pelneto.accesslog.common.servlet;

import com.pelneto.accesslog.common.access.GlobalAccessService;
import com.google.common.base.Strings;

import java.io.IOException;

public class GlobalAccessServletRedirectExecutor {

    private final GlobalAccessService accessService;

    public GlobalAccessServletRedirectExecutor(GlobalAccessService accessService) {
        this.accessService = accessService;
    }

    public boolean redirectIfNotAccessible(GenericHttpRequest req,
                                           GenericHttpResponse resp)
            throws IOException {

        if (!accessService.isAccessible()) {
            // nullToEmpty stops a null context path from becoming the text "null"; a context of
            // "/ctx" gives "/ctx/plugins/servlet/accesslog/status".
            resp.sendRedirect(Strings.nullToEmpty(req.getContextPath()) +
                    "/plugins/servlet/accesslog/status");
            return true;
        }
        return false;
    }
}
