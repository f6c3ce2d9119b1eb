package com.pelneto.accesslog.jakarta.responseparsers;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Nothing written through the stream or writer reaches the wrapped response until getContent()
 * copies the captured text into the wrapped response's writer.
 */
public class ContentCachingResponseWrapper extends ContentCapturingServletResponse {

    public ContentCachingResponseWrapper(final HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream() {
        // No target stream is given, so bytes are only captured.
        return new ContentCapturingOutputStream(getResponse().getCharacterEncoding());
    }

    @Override
    public ContentCapturingPrintWriter createWriter() {
        return new ContentCapturingPrintWriter(new PrintWriter(new StringWriter()));
    }

    @Override
    public String getContent() {
        final String content = super.getContent();
        try {
            // Every call writes the body again, so calling getContent() twice sends it twice.
            copyBodyToResponse(content);
            return content;
        } catch (final IOException e) {
            // Wrapped as unchecked because getContent() cannot declare IOException.
            throw new RuntimeException(e);
        }
    }

    private void copyBodyToResponse(final String content) throws IOException {
        getResponse().getWriter().write(content);
    }
}
