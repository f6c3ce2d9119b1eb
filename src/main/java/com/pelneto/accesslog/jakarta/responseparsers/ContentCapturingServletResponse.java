/*
 * Wraps a servlet response so the body it produces can be read back through getContent(), leaving
 * the capture mechanics to subclasses through createStream() and createWriter(). getOutputStream()
 * and getWriter() create their capturing object on the first call and return the same object
 * afterwards. Whichever is requested first fixes usedOutput, which getContent() uses to choose its
 * source.
 */
package com.pelneto.accesslog.jakarta.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Extends {@link jakarta.servlet.http.HttpServletResponseWrapper} so that Response's body can be read in flight.
 */
public abstract class ContentCapturingServletResponse extends HttpServletResponseWrapper {

    private static final FormattingLogger log = FormattingLogger.getLogger(ContentCapturingServletResponse.class);

    public ContentCapturingServletResponse(final HttpServletResponse response) {
        super(response);
    }

    public abstract ContentCapturingOutputStream createStream() throws IOException;

    public abstract ContentCapturingPrintWriter createWriter() throws IOException;

    public enum Output {
        STREAM, WRITER
    }

    /**
     * Null until the first output request, then STREAM or WRITER for the wrapper's whole life.
     */
    private Output usedOutput = null;
    private ContentCapturingOutputStream sos = null;
    private ContentCapturingPrintWriter pw = null;

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Mixing outputs is refused as the servlet API requires: getWriter() followed by
        // getOutputStream() finds WRITER here and throws IllegalStateException.
        if (usedOutput != null && usedOutput != Output.STREAM) {
            log.error("Servlet accesses output stream after it has already accessed the writer");
            throw new IllegalStateException();
        }
        if (sos == null) {
            sos = createStream();
            usedOutput = Output.STREAM;
        }
        return sos;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (usedOutput != null && usedOutput != Output.WRITER) {
            log.error("Servlet accesses writer after it has already accessed the output stream");
            throw new IllegalStateException();
        } else if (pw == null) {
            pw = createWriter();
            usedOutput = Output.WRITER;
        }
        return pw;
    }

    /**
     * Returns null when neither output was ever requested.
     */
    public String getContent() {
        if (usedOutput != null) {
            switch (usedOutput) {
                case STREAM:
                    return sos.getContent();
                case WRITER:
                    return pw.getContent();
            }
        }
        return null;
    }
}
