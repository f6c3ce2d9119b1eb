/*
 * Checks that ContentCachingResponseWrapper gives null content before anything is written, and
 * that bytes written through it reach the wrapped response's stream exactly once, even when
 * getContent is called twice. The wrapped response is a dynamic proxy whose stream and writer both
 * feed one shared byte buffer.
 */
package com.pelneto.accesslog.javax.responseparsers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class ContentCachingResponseWrapperTest {
    /**
     * Collects every byte the wrapped responses send on, from the stream and the writer alike.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private ContentCachingResponseWrapper wrapper() {
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                sent.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
        // Any method other than getCharacterEncoding and getOutputStream gets a new autoflushing
        // writer on the shared buffer, so getWriter also lands there.
        return new ContentCachingResponseWrapper((HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getCharacterEncoding")
                        ? "UTF-8" : method.getName().equals("getOutputStream") ? stream : new PrintWriter(sent, true)));
    }

    @Test
    void theHeldBackBodyReachesTheClientOnceAndUnchanged() throws IOException {
        // Nothing is written to this wrapper, and the final buffer holds only the image bytes, so
        // asking for its content sends nothing on.
        assertNull(wrapper().getContent());

        ContentCachingResponseWrapper image = wrapper();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        image.getOutputStream().write(png);
        // Two calls in a row; the buffer check below expects the four bytes once, not once per
        // call.
        image.getContent();
        image.getContent();
        assertArrayEquals(png, sent.toByteArray());
    }
}
