/*
 * Decides whether a pptslide request should be logged, using the ready parameter and whether the
 * referer is the Word preview page.
 */
package com.pelneto.accesslog.confluence;

import com.pelneto.accesslog.common.servlet.GenericHttpRequest;

public class SlidesViewPreProcessingFilter {

    public static boolean isRequestShouldBeProcessed(GenericHttpRequest httpRequest) {
        String readyParameter = httpRequest.getParameter("ready");
        boolean isReady = Boolean.parseBoolean(readyParameter);
        String refererHeader = httpRequest.getHeader("referer");
        boolean refererHeaderIsFromPreview = refererHeader != null
                                             && refererHeader.matches(".*/pages/worddav/preview.action.*");

        // Without a preview referer, only requests that lack ready pass; with one, only ready=true
        // passes. For example, no referer with ready=false gives false, and a preview referer with
        // ready=TRUE gives true, since parseBoolean ignores case.
        return (!refererHeaderIsFromPreview && readyParameter == null)
               || (refererHeaderIsFromPreview && isReady);
    }

    /**
     * Only static use is possible.
     */
    private SlidesViewPreProcessingFilter() {
    }
}
