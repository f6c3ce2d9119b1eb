/*
 * Response wrapper that keeps all body output in memory instead of sending it. The first
 * getContent call that finds a stream or captured text writes the body to the real response, and
 * later calls only return the text.
 */
package com.pelneto.accesslog.common.filter.responseparsers;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

public class ContentCachingResponseWrapper extends ContentCapturingServletResponse {

    private ContentCapturingOutputStream stream;
    private boolean copied;

    public ContentCachingResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ContentCapturingOutputStream createStream() {
        // The encoding is read from the real response at the moment the stream is first requested.
        stream = new ContentCapturingOutputStream(getResponse().getCharacterEncoding());
        return stream;
    }

    @Override
    public ContentCapturingPrintWriter createWriter() {
        // Because the inner PrintWriter writes to a discarded StringWriter, writer output reaches
        // the client only through copyBodyToResponse.
        return new ContentCapturingPrintWriter(new PrintWriter(new StringWriter()));
    }

    @Override
    public String getContent() {
        String content = super.getContent();
        try {
            if (!copied && (content != null || stream != null)) {
                // Only the first call writes the body to the real response.
                copied = true;
                copyBodyToResponse(content);
            }
            return content;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void copyBodyToResponse(String content) throws IOException {
        // Stream output is copied as its bytes, so a binary body arrives unchanged.
        if (stream != null) {
            stream.writeTo(getResponse().getOutputStream());
        } else {
            getResponse().getWriter().write(content);
        }
    }
}
