package com.pelneto.accesslog.jakarta.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Captures response body in an instance of a {@link java.io.ByteArrayOutputStream}. When constructed with a non null
 * {@link OutputStream}, will write all the traffic to the supplied stream as well
 */
public class ContentCapturingOutputStream extends ServletOutputStream {
    private static final FormattingLogger log = FormattingLogger.getLogger(ContentCapturingOutputStream.class);

    /**
     * Null means capture only and nothing is forwarded.
     */
    private final OutputStream servletOutputStream;
    private final String characterEncoding;
    /**
     * Holds every byte written for the life of this stream and is never reset, so getContent()
     * always returns the whole body so far.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    /**
     * Only captures the output
     *
     * @param characterEncoding encoding used in the responses
     */
    public ContentCapturingOutputStream(final String characterEncoding) {
        this(null, characterEncoding);
    }

    public ContentCapturingOutputStream(final OutputStream servletOutputStream, final String characterEncoding) {
        this.servletOutputStream = servletOutputStream;
        this.characterEncoding = characterEncoding;
    }

    /**
     * Writes the captured bytes, as they are, to the given stream.
     */
    public void writeTo(final OutputStream out) throws IOException {
        baos.writeTo(out);
    }

    /**
     * Decodes the captured bytes with the response's character encoding. Returns null if that
     * encoding name is unsupported or flushing fails.
     */
    public String getContent() {
        try {
            baos.flush();
            return baos.toString(characterEncoding);
        } catch (final UnsupportedEncodingException e) {
            log.error(e, "Wrong character encoding!");
        } catch (final IOException e) {
            log.error(e, "Error flushing capturing stream");
        }
        return null;
    }

    @Override
    public void write(final int b) throws IOException {
        // The byte is captured before forwarding, so it is kept even if the forwarded write
        // throws.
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
        // Always reports ready, so callers write in blocking mode.
        return true;
    }

    @Override
    public void setWriteListener(final WriteListener writeListener) {

    }
}
