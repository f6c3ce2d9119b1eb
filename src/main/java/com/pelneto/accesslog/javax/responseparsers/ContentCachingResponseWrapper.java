package com.pelneto.accesslog.javax.responseparsers;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds the body back from the client: neither the stream nor the writer created here reaches the
 * wrapped response until getContent copies the captured body across.
 */
public class ContentCachingResponseWrapper extends ContentCapturingServletResponse {

    private ContentCapturingOutputStream stream;
    private boolean copied;

    public ContentCachingResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream() {
        stream = new ContentCapturingOutputStream(getResponse().getCharacterEncoding());
        return stream;
    }

    @Override
    public ContentCapturingPrintWriter createWriter() {
        return new ContentCapturingPrintWriter(new PrintWriter(new StringWriter()));
    }

    /**
     * Returns the captured text, null when nothing was written, after the first call has written
     * the body to the wrapped response: stream output as its bytes, writer output to its writer. An
     * IOException from that write is rethrown unchecked.
     */
    public String getContent() {
        String content = super.getContent();
        try {
            if (!copied && (content != null || stream != null)) {
                copied = true;
                copyBodyToResponse(content);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return content;
    }

    private void copyBodyToResponse(String content) throws IOException {
        if (stream != null) {
            stream.writeTo(this.getResponse().getOutputStream());
        } else {
            this.getResponse().getWriter().write(content);
        }
    }
}
