/*
 * Mirrors each character written through a PrintWriter into two places: the writer passed to the
 * constructor, which is also the superclass target, and a private StringWriter whose text
 * getContent() returns. Each override forwards the same call to both writers, so captured and
 * outgoing text match call for call. ContentCopyingServletResponse passes the real response
 * writer, so output reaches the client as it is written. ContentCachingResponseWrapper passes a
 * writer over a throwaway StringWriter and later copies getContent() into the response itself.
 */
package com.pelneto.accesslog.jakarta.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class ContentCapturingPrintWriter extends PrintWriter {

    private static final FormattingLogger log = FormattingLogger.getLogger(ContentCapturingPrintWriter.class);

    /**
     * The outgoing writer; the same object is given to super as its target.
     */
    private final PrintWriter servletPrintWriter;
    /**
     * The capture side: pw writes into sw, and sw's accumulated text is the captured body.
     */
    private final PrintWriter pw;
    private final StringWriter sw;

    public ContentCapturingPrintWriter(final PrintWriter printWriter) {
        super(printWriter);
        this.servletPrintWriter = printWriter;
        sw = new StringWriter();
        pw = new PrintWriter(sw);
    }

    public String getContent() {
        // Flushes pw so everything written through it is in sw before reading; each call returns
        // the whole body so far, not just text added since the last call.
        pw.flush();
        return sw.toString();
    }

    @Override
    public void flush() {
        // Both sides are flushed so a flush from the servlet reaches the outgoing writer, not only
        // the capture buffer.
        pw.flush();
        servletPrintWriter.flush();
    }

    @Override
    public void write(final int i) {
        pw.write(i);
        servletPrintWriter.write(i);
    }

    @Override
    public void write(final char[] buf, final int off, final int len) {
        servletPrintWriter.write(buf, off, len);
        pw.write(buf, off, len);
    }

    @Override
    public void write(final char[] buf) {
        servletPrintWriter.write(buf);
        pw.write(buf);
    }

    @Override
    public void write(final String s, final int off, final int len) {
        servletPrintWriter.write(s, off, len);
        pw.write(s, off, len);
    }

    @Override
    public void write(final String s) {
        servletPrintWriter.write(s);
        pw.write(s);
    }

    @Override
    public void print(final char c) {
        servletPrintWriter.print(c);
        // Writing the char directly records the same single character that print(char) would.
        pw.write(c);

    }

    @Override
    public void print(final char[] s) {
        servletPrintWriter.print(s);
        pw.print(s);
    }

    @Override
    public void print(final String s) {
        servletPrintWriter.print(s);
        pw.print(s);
    }

    @Override
    public void print(final Object obj) {
        servletPrintWriter.print(obj);
        pw.print(obj);
    }

    @Override
    public void println() {
        servletPrintWriter.println();
        pw.println();
    }

    @Override
    public void println(final char x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public void println(final char[] x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public void println(final String x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public void println(final Object x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public PrintWriter printf(final String format, final Object... args) {
        // Each side formats on its own with the same arguments, so an argument's formatting code
        // runs twice. Returning this rather than either inner writer keeps chained calls going to
        // both sides.
        servletPrintWriter.printf(format, args);
        pw.printf(format, args);
        return this;
    }

    @Override
    public PrintWriter printf(final Locale l, final String format, final Object... args) {
        servletPrintWriter.printf(l, format, args);
        pw.printf(l, format, args);
        return this;
    }

    @Override
    public PrintWriter format(final String format, final Object... args) {
        servletPrintWriter.format(format, args);
        pw.format(format, args);
        return this;
    }

    @Override
    public PrintWriter format(final Locale l, final String format, final Object... args) {
        servletPrintWriter.format(l, format, args);
        pw.format(l, format, args);
        return this;
    }

    @Override
    public PrintWriter append(final CharSequence csq) {
        // Returning this keeps chained appends mirrored into the capture.
        servletPrintWriter.append(csq);
        pw.append(csq);
        return this;
    }

    @Override
    public PrintWriter append(final CharSequence csq, final int start, final int end) {
        servletPrintWriter.append(csq, start, end);
        pw.append(csq, start, end);
        return this;
    }

    @Override
    public PrintWriter append(final char c) {
        servletPrintWriter.append(c);
        pw.append(c);
        return this;
    }
}
