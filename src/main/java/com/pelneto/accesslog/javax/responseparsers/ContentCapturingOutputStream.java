/*
 * Captures every byte written into an in-memory buffer and, when built with a target stream,
 * passes each byte on to that stream as well. getContent decodes the whole buffer with the
 * encoding given at construction, while writeTo copies the raw bytes out. The buffer is never
 * reset, so both always see everything written so far.
 */
package com.pelneto.accesslog.javax.responseparsers;

import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.javax.StatusExposingServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class ContentCapturingOutputStream
        extends ServletOutputStream {

    private static final FormattingLogger log = FormattingLogger.getLogger(
            StatusExposingServletResponse.class);

    private final OutputStream servletOutputStream;
    private final String characterEncoding;
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public ContentCapturingOutputStream(String characterEncoding) {
        // With a null target, bytes are only buffered and nothing reaches a response until writeTo
        // is called.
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

    /**
     * Decoding failures are logged and turn into a null result rather than an exception.
     */
    public String getContent() {
        try {
            baos.flush();
            return baos.toString(characterEncoding);
        } catch (UnsupportedEncodingException e) {
            log.error(e, "Wrong character encoding!");
        } catch (IOException e) {
            log.error(e, "Error flushing capturing stream");
        }
        return null;
    }

    /**
     * Only the single-byte write is overridden, and OutputStream's array writes loop through this
     * method, so array writes also reach both the buffer and the target.
     */
    @Override
    public void write(int b) throws IOException {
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
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {

    }
}
