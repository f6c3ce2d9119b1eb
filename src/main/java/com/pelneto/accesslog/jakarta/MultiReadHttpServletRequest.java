package com.pelneto.accesslog.jakarta;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the request body once, in the constructor, and keeps it, so the filter can log it and the
 * chain can still read it: every {@link #getInputStream()} and {@link #getReader()} replays the
 * whole body from the start.
 *
 * <p>The body is consumed before the container parses form parameters, so for a form post
 * {@code getParameter} may no longer see the posted fields.
 */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {

    private final byte[] body;

    public MultiReadHttpServletRequest(HttpServletRequest request) throws IOException {
        super(request);
        try (InputStream in = request.getInputStream()) {
            this.body = in != null ? ByteStreams.toByteArray(in) : new byte[0];
        }
    }

    /**
     * The body decoded with the request's character encoding, UTF-8 when none is set.
     */
    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        return new CachedBodyInputStream(body);
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), charset()));
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        if (encoding != null) {
            try {
                return Charset.forName(encoding);
            } catch (IllegalArgumentException e) {
                // unknown or illegal name: fall back to UTF-8
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static final class CachedBodyInputStream extends ServletInputStream {
        private final ByteArrayInputStream in;

        CachedBodyInputStream(byte[] body) {
            this.in = new ByteArrayInputStream(body);
        }

        @Override
        public int read() {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            return in.read(b, off, len);
        }

        @Override
        public int available() {
            return in.available();
        }

        @Override
        public boolean isFinished() {
            return in.available() == 0;
        }

        @Override
        public boolean isReady() {
            // All data is in memory, so reading never blocks.
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            if (readListener == null) {
                throw new NullPointerException("readListener");
            }
            try {
                if (!isFinished()) {
                    readListener.onDataAvailable();
                }
                if (isFinished()) {
                    readListener.onAllDataRead();
                }
            } catch (IOException e) {
                readListener.onError(e);
            }
        }
    }
}
