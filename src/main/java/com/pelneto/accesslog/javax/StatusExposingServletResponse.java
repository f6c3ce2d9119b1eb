package com.pelneto.accesslog.javax;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Remembers the status and the headers written through this wrapper, so the filter can read them
 * after the chain has run.
 *
 * <p>The status is 200 until set; {@code setStatus} and {@code sendError} set it, and
 * {@code sendRedirect} sets 302. A status or header set after the response was committed is ignored,
 * as the container ignores it. Headers keep their names as written (the parsers look them up with
 * an exact-case {@code get}); {@code setHeader} replaces any earlier value of the same name, in any
 * case.
 */
public class StatusExposingServletResponse extends HttpServletResponseWrapper {

    /**
     * The HTTP-date format of RFC 7231, e.g. {@code Sun, 06 Nov 1994 08:49:37 GMT}.
     */
    private static final DateTimeFormatter HTTP_DATE_FORMAT =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private int statusCode = SC_OK;
    private final ListMultimap<String, String> headers = LinkedListMultimap.create();

    public StatusExposingServletResponse(HttpServletResponse response) {
        super(response);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Every header written through this wrapper, in the order written, with the names as written.
     */
    public synchronized ImmutableListMultimap<String, String> getAllHeaders() {
        return ImmutableListMultimap.copyOf(headers);
    }

    @Override
    public void setStatus(int sc) {
        boolean committed = isCommitted();
        super.setStatus(sc);
        if (!committed) {
            statusCode = sc;
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public void setStatus(int sc, String sm) {
        boolean committed = isCommitted();
        super.setStatus(sc, sm);
        if (!committed) {
            statusCode = sc;
        }
    }

    @Override
    public void sendError(int sc) throws IOException {
        super.sendError(sc);
        statusCode = sc;
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        statusCode = sc;
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(location);
        statusCode = SC_MOVED_TEMPORARILY;
    }

    @Override
    public void reset() {
        super.reset();
        statusCode = SC_OK;
        synchronized (this) {
            headers.clear();
        }
    }

    @Override
    public void setHeader(String name, String value) {
        boolean committed = isCommitted();
        super.setHeader(name, value);
        if (!committed) {
            putHeader(name, value, true);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        boolean committed = isCommitted();
        super.addHeader(name, value);
        if (!committed) {
            putHeader(name, value, false);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        boolean committed = isCommitted();
        super.setIntHeader(name, value);
        if (!committed) {
            putHeader(name, String.valueOf(value), true);
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        boolean committed = isCommitted();
        super.addIntHeader(name, value);
        if (!committed) {
            putHeader(name, String.valueOf(value), false);
        }
    }

    @Override
    public void setDateHeader(String name, long date) {
        boolean committed = isCommitted();
        super.setDateHeader(name, date);
        if (!committed) {
            putHeader(name, formatDate(date), true);
        }
    }

    @Override
    public void addDateHeader(String name, long date) {
        boolean committed = isCommitted();
        super.addDateHeader(name, date);
        if (!committed) {
            putHeader(name, formatDate(date), false);
        }
    }

    /**
     * A null value removes the header when setting and is ignored when adding, as containers do.
     */
    private synchronized void putHeader(String name, String value, boolean replace) {
        if (name == null) {
            return;
        }
        if (replace) {
            List<String> existing = new ArrayList<>();
            for (String key : headers.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    existing.add(key);
                }
            }
            existing.forEach(headers::removeAll);
        }
        if (value != null) {
            headers.put(name, value);
        }
    }

    private static String formatDate(long date) {
        return HTTP_DATE_FORMAT.format(Instant.ofEpochMilli(date));
    }
}
