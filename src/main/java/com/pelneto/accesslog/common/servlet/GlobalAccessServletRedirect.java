/*
 * Sends the browser to the add-on's status page when the global access service reports the feature
 * as not accessible. It returns true once it has sent that redirect, and callers must then stop
 * handling the request.
 */
package com.pelneto.accesslog.common.servlet;

import com.pelneto.accesslog.common.access.GlobalAccessService;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GlobalAccessServletRedirect {

    private final GlobalAccessService accessService;

    public GlobalAccessServletRedirect(GlobalAccessService accessService) {
        this.accessService = accessService;
    }

    public boolean redirectIfNotAccessible(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!accessService.isAccessible()) {
            // The context path keeps the target right when the host application runs under a
            // sub-path, and nullToEmpty stops a literal "null" from being prepended.
            resp.sendRedirect(Strings.nullToEmpty(req.getContextPath()) + "/plugins/servlet/accesslog/status");
            return true;
        }
        return false;
    }
}
