package com.pelneto.accesslog.jakarta.responseparsers;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Nothing written through the stream or writer reaches the wrapped response until getContent()
 * copies the captured body into the wrapped response: stream output as its bytes, writer output
 * into its writer.
 */
public class ContentCachingResponseWrapper extends ContentCapturingServletResponse {

    private ContentCapturingOutputStream stream;
    private boolean copied;

    public ContentCachingResponseWrapper(final HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream() {
        // No target stream is given, so bytes are only captured.
        stream = new ContentCapturingOutputStream(getResponse().getCharacterEncoding());
        return stream;
    }

    @Override
    public ContentCapturingPrintWriter createWriter() {
        return new ContentCapturingPrintWriter(new PrintWriter(new StringWriter()));
    }

    @Override
    public String getContent() {
        final String content = super.getContent();
        try {
            // Only the first call writes the body, and only when something was written.
            if (!copied && (content != null || stream != null)) {
                copied = true;
                copyBodyToResponse(content);
            }
            return content;
        } catch (final IOException e) {
            // Wrapped as unchecked because getContent() cannot declare IOException.
            throw new RuntimeException(e);
        }
    }

    private void copyBodyToResponse(final String content) throws IOException {
        if (stream != null) {
            stream.writeTo(getResponse().getOutputStream());
        } else {
            getResponse().getWriter().write(content);
        }
    }
}
