/*
 * Response wrapper that hands out at most one capturing stream or one capturing writer, each built
 * lazily by the subclass through createStream or createWriter. It records which one the servlet
 * chose, so getContent reads the text back from the right capture. As in the servlet API, asking
 * for the other kind after one is chosen throws IllegalStateException. Subclasses decide whether
 * the output also reaches the wrapped response.
 */
package com.pelneto.accesslog.javax.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public abstract class ContentCapturingServletResponse extends HttpServletResponseWrapper {

    private static final FormattingLogger log = FormattingLogger.getLogger(ContentCapturingServletResponse.class);

    public ContentCapturingServletResponse(HttpServletResponse response) {
        super(response);
    }

    public abstract ContentCapturingOutputStream createStream() throws IOException;

    public abstract ContentCapturingPrintWriter createWriter() throws IOException;

    public enum Output {

        STREAM, WRITER;
    }

    /**
     * Null until the first getOutputStream or getWriter call succeeds; it is set in the same step
     * as the matching field, so getContent never sees a chosen kind with a null capture.
     */
    private Output usedOutput = null;
    private ContentCapturingOutputStream sos = null;
    private ContentCapturingPrintWriter pw = null;

    public ServletOutputStream getOutputStream()
            throws IOException {

        if (usedOutput != null && usedOutput != Output.STREAM) {
            log.error("Servlet accesses output stream after it has already accessed the writer");
            throw new IllegalStateException();
        }

        // Repeated calls return the same object; if createStream throws, nothing is recorded and a
        // later call tries again.
        if (sos == null) {
            sos = createStream();
            usedOutput = Output.STREAM;
        }

        return sos;
    }

    public PrintWriter getWriter()
            throws IOException {

        if (usedOutput != null && usedOutput != Output.WRITER) {
            log.error("Servlet accesses writer after it has already accessed the output stream");

            throw new IllegalStateException();
        }

        if (pw == null) {
            pw = createWriter();
            usedOutput = Output.WRITER;
        }

        return pw;
    }

    /**
     * Returns null when the servlet never asked for a stream or a writer.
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
