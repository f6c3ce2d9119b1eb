/*
 * Base response wrapper that gives the servlet a capturing stream or writer, made by a subclass.
 * It remembers which of the two was used, so getContent can read the captured body back from it.
 */
package com.pelneto.accesslog.common.filter.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

//I need a class that fullfills the servlet response interface
public abstract class ContentCapturingServletResponse extends HttpServletResponseWrapper {

    private static final FormattingLogger log = FormattingLogger.getLogger(ContentCapturingServletResponse.class);

    public ContentCapturingServletResponse(HttpServletResponse response) {
        super(response);
    }

    public abstract ContentCapturingOutputStream createStream() throws IOException;

    public abstract ContentCapturingPrintWriter createWriter() throws IOException;

    public static enum Output {

        STREAM, WRITER
    };

    /**
     * Stays null until the first getOutputStream or getWriter call and then never changes, since
     * only the first call creates the object.
     */
    private Output usedOutput = null;
    private ContentCapturingOutputStream sos = null;
    private ContentCapturingPrintWriter pw = null;

    //if the injector asks for the outputstream but writer was used
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        //if it is a different output than the one used before, throw exception
        if (!(usedOutput == null) && usedOutput != Output.STREAM) {
            log.error("Servlet accesses output stream after it has already accessed the writer");
            throw new IllegalStateException();
        }
        // Later calls return the same instance, so all output lands in one buffer.
        if (sos == null) {
            sos = createStream();
            usedOutput = Output.STREAM;
        }
        return sos;
    }

    //if the injector asks for the writer
    @Override
    public PrintWriter getWriter() throws IOException {
        if (!(usedOutput == null) && usedOutput != Output.WRITER) {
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
     * Returns null when neither getOutputStream nor getWriter was called, so a response with no
     * body yields no content. The stream branch can also return null when decoding fails.
     */
    public String getContent() {
        if (usedOutput != null) {
            switch (usedOutput) {
                case STREAM:
                    return sos.getContent();
                case WRITER:
                    return pw.getContent();
                default:
                    return null;
            }
        }
        return null;
    }
}
