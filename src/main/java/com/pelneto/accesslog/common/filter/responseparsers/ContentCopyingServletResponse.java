/*
 * Capturing response whose stream and writer also forward every write to the real response as it
 * happens. The client gets the body at once, and getContent only returns a copy.
 */
package com.pelneto.accesslog.common.filter.responseparsers;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ContentCopyingServletResponse extends ContentCapturingServletResponse {

    public ContentCopyingServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream() throws IOException {
        return new ContentCapturingOutputStream(
                getResponse().getOutputStream(), getResponse().getCharacterEncoding());
    }

    @Override
    public ContentCapturingPrintWriter createWriter() throws IOException {
        return new ContentCapturingPrintWriter(getResponse().getWriter());
    }

}
