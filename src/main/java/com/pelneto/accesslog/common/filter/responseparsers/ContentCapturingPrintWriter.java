/*
 * PrintWriter that sends each character both to the wrapped writer and to a private StringWriter,
 * so the text still reaches the wrapped writer and can also be read back with getContent. Each
 * write, print, println, printf, format and append override makes the same call on both targets.
 * The formatting overrides return this, so chained calls keep both copies in step.
 */
package com.pelneto.accesslog.common.filter.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class ContentCapturingPrintWriter extends PrintWriter {

    private static final FormattingLogger log = FormattingLogger.getLogger(ContentCapturingPrintWriter.class);
    /**
     * Writer that output is forwarded to. For ContentCopyingServletResponse it is the real
     * response writer; for ContentCachingResponseWrapper it is a writer over a discarded
     * StringWriter.
     */
    private final PrintWriter servletPrintWriter;
    private final PrintWriter pw;
    /**
     * sw holds the captured text, and pw is the PrintWriter over it that every override writes to.
     */
    private final StringWriter sw;

    public ContentCapturingPrintWriter(PrintWriter printWriter) {
        // Passing the wrapped writer to super also makes it the base PrintWriter's target.
        super(printWriter);
        servletPrintWriter = printWriter;
        sw = new StringWriter();
        this.pw = new PrintWriter(sw);
    }

    public String getContent() {
        // Flushing pw first moves anything it still holds into sw before the text is read; the
        // wrapped writer is not flushed here.
        pw.flush();
        return sw.toString();
    }

    @Override
    public void flush() {
        pw.flush();
        servletPrintWriter.flush();
    }

    @Override
    public void write(int c) {
        pw.write(c);
        servletPrintWriter.write(c);
    }

    @Override
    public void write(char[] buf, int off, int len) {
        servletPrintWriter.write(buf, off, len);
        pw.write(buf, off, len);
    }

    @Override
    public void write(char[] buf) {
        servletPrintWriter.write(buf);
        pw.write(buf);
    }

    @Override
    public void write(String s, int off, int len) {
        servletPrintWriter.write(s, off, len);
        pw.write(s, off, len);
    }

    @Override
    public void write(String s) {
        servletPrintWriter.write(s);
        pw.write(s);
    }

    // PRINTING METHODS along with the actual print method
    // are implemented NOT by calling this.print(), but by
    // calling the underlying pw.print(). Or they will
    // not be intercepted.
    @Override
    public void print(char c) {
        servletPrintWriter.print(c);
        // pw.write(c) stores the same single character that print(c) sends to the wrapped writer.
        pw.write(c);
    }

    @Override
    public void print(char[] s) {
        servletPrintWriter.print(s);
        pw.print(s);
    }

    @Override
    public void print(String s) {
        servletPrintWriter.print(s);
        pw.print(s);
    }

    @Override
    public void print(Object obj) {
        servletPrintWriter.print(obj);
        pw.print(obj);
    }

    @Override
    public void println() {
        servletPrintWriter.println();
        pw.println();
    }

    @Override
    public void println(char x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public void println(char[] x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public void println(String x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public void println(Object x) {
        servletPrintWriter.println(x);
        pw.println(x);
    }

    @Override
    public PrintWriter printf(String format, Object... args) {
        servletPrintWriter.printf(format, args);
        // Both targets format with the same arguments, so the captured text equals the forwarded
        // text.
        pw.printf(format, args);
        return this;
    }

    @Override
    public PrintWriter printf(Locale l, String format, Object... args) {
        servletPrintWriter.printf(l, format, args);
        pw.printf(l, format, args);
        return this;
    }

    @Override
    public PrintWriter format(String format, Object... args) {
        servletPrintWriter.format(format, args);
        pw.format(format, args);
        return this;
    }

    @Override
    public PrintWriter format(Locale l, String format, Object... args) {
        servletPrintWriter.format(l, format, args);
        pw.format(l, format, args);
        return this;
    }

    @Override
    public PrintWriter append(CharSequence csq) {
        servletPrintWriter.append(csq);
        pw.append(csq);
        return this;
    }

    @Override
    public PrintWriter append(CharSequence csq, int start, int end) {
        servletPrintWriter.append(csq, start, end);
        pw.append(csq, start, end);
        return this;
    }

    @Override
    public PrintWriter append(char c) {
        servletPrintWriter.append(c);
        pw.append(c);
        return this;
    }
}
