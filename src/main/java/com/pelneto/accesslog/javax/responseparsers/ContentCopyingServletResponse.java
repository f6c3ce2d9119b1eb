/*
 * Capturing response whose stream and writer pass output straight through to the wrapped response
 * while recording it, so the client receives the body as it is written.
 */
package com.pelneto.accesslog.javax.responseparsers;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ContentCopyingServletResponse
        extends ContentCapturingServletResponse {

    public ContentCopyingServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream()
            throws IOException {
        // This asks the wrapped response for its own stream, so that response's own rule against
        // mixing stream and writer applies as well.
        return new ContentCapturingOutputStream(
                getResponse().getOutputStream(), getResponse().getCharacterEncoding());
    }

    @Override
    public ContentCapturingPrintWriter createWriter()
            throws IOException {
        return new ContentCapturingPrintWriter(getResponse().getWriter());
    }
}
