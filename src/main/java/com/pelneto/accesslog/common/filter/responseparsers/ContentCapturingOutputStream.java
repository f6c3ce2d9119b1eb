/*
 * ServletOutputStream that records every byte in an in-memory buffer and, when given a target
 * stream, also passes each byte on to it. getContent decodes the buffer with the encoding given at
 * construction, and writeTo copies the raw bytes.
 */
package com.pelneto.accesslog.common.filter.responseparsers;

import com.pelneto.accesslog.javax.StatusExposingServletResponse;
import com.pelneto.accesslog.common.util.FormattingLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class ContentCapturingOutputStream extends ServletOutputStream {

    private static final FormattingLogger log = FormattingLogger.getLogger(StatusExposingServletResponse.class);

    private final OutputStream servletOutputStream;
    private final String characterEncoding;
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public ContentCapturingOutputStream(String characterEncoding) {
        // With no target, bytes are only captured, which is how ContentCachingResponseWrapper uses
        // it.
        this(null, characterEncoding);
    }

    public ContentCapturingOutputStream(OutputStream servletOutputStream, String characterEncoding) {
        this.servletOutputStream = servletOutputStream;
        this.characterEncoding = characterEncoding;
    }

    /**
     * Writes the captured bytes, as they are, to the given stream.
     */
    public void writeTo(OutputStream out) throws IOException {
        baos.writeTo(out);
    }

    public String getContent() {
        try {
            baos.flush();

            // Returns null instead of throwing when the encoding is unsupported or flushing fails.
            // The buffer is kept, so writeTo can still copy the bytes.
            return baos.toString(characterEncoding);
        } catch (UnsupportedEncodingException ex) {
            log.error(ex, "Wrong character encoding!");
        } catch (IOException e) {
            log.error(e, "Error flushing capturing stream");
        }
        return null;
    }

    @Override
    public void write(int b) throws IOException {
        // Only the single-byte write is overridden, and OutputStream's array writes call it once
        // per byte, so they are captured and forwarded the same way.
        baos.write(b);

        if (servletOutputStream != null) {
            servletOutputStream.write(b);
        }

    }

    @Override
    public void flush() throws IOException {
        baos.flush();

        if (servletOutputStream != null) {
            servletOutputStream.flush();
        }
    }

    @Override
    public boolean isReady() {
        // Writes go to memory or straight to the target, so the stream always reports ready and
        // ignores the listener.
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {

    }
}
