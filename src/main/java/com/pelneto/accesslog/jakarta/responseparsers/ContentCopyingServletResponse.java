/*
 * Captures the body while passing it through: the stream and writer wrap the wrapped response's
 * own output stream and writer, so each byte or character reaches the client at once and is also
 * kept for getContent().
 */
package com.pelneto.accesslog.jakarta.responseparsers;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class ContentCopyingServletResponse extends ContentCapturingServletResponse {
    public ContentCopyingServletResponse(final HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream() throws IOException {
        return new ContentCapturingOutputStream(getResponse().getOutputStream(),
                getResponse().getCharacterEncoding());
    }

    @Override
    public ContentCapturingPrintWriter createWriter() throws IOException {
        return new ContentCapturingPrintWriter(getResponse().getWriter());
    }
}
