/*
 * Duplicates text output: each overridden write, print, println, printf, format and append call
 * goes both to the writer given at construction and to a private PrintWriter over a StringWriter.
 * getContent flushes that private writer and returns all text captured since construction. Print
 * methods not overridden here, such as print(int) or println(boolean), are routed by PrintWriter
 * through the overridden write or print and println methods, so they reach both targets too.
 */
package com.pelneto.accesslog.javax.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class ContentCapturingPrintWriter extends PrintWriter {

    private static final FormattingLogger log = FormattingLogger.getLogger(ContentCapturingPrintWriter.class);

    private final PrintWriter servletPrintWriter;
    private final PrintWriter pw;
    private final StringWriter sw;

    /**
     * The superclass is also built on the wrapped writer, so its lock and any inherited method not
     * overridden here act on that writer.
     */
    public ContentCapturingPrintWriter(PrintWriter printWriter) {
        super(printWriter);
        servletPrintWriter = printWriter;
        sw = new StringWriter();
        pw = new PrintWriter(sw);
    }

    /**
     * The flush is needed because the private PrintWriter may still hold text that has not reached
     * the StringWriter; the text is never cleared, so repeated calls return a growing string.
     */
    public String getContent() {
        pw.flush();
        return sw.toString();
    }

    @Override
    public void flush() {
        // Both writers are PrintWriters, which record errors instead of throwing, so a failure in
        // the wrapped writer does not stop the capture.
        pw.flush();
        servletPrintWriter.flush();
    }

    @Override
    public void write(int i) {
        pw.write(i);
        servletPrintWriter.write(i);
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

    @Override
    public void print(char c) {
        servletPrintWriter.print(c);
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
    public void println(char x[]) {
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
        // Each writer formats the arguments separately, so an argument's toString runs once per
        // writer.
        servletPrintWriter.printf(format, args);
        pw.printf(format, args);
        // Returning this rather than either inner writer keeps chained calls duplicating into both
        // targets.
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
