package com.pelneto.accesslog.javax.responseparsers;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds the body back from the client: neither the stream nor the writer created here reaches the
 * wrapped response until getContent copies the captured text across.
 */
public class ContentCachingResponseWrapper extends ContentCapturingServletResponse {

    public ContentCachingResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream() {
        return new ContentCapturingOutputStream(getResponse().getCharacterEncoding());
    }

    @Override
    public ContentCapturingPrintWriter createWriter() {
        return new ContentCapturingPrintWriter(new PrintWriter(new StringWriter()));
    }

    /**
     * Returns the captured text after writing it to the wrapped response's writer; an IOException
     * from that write is rethrown unchecked.
     */
    public String getContent() {
        String content = super.getContent();
        try {
            copyBodyToResponse(content);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return content;
    }

    private void copyBodyToResponse(String content) throws IOException {
        this.getResponse().getWriter().write(content);
    }
}
