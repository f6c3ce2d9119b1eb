/*
 * Minimal response abstraction the executors write to: content type, headers, a body writer, error
 * statuses and redirects.
 */
package com.pelneto.accesslog.common.servlet;

import java.io.IOException;
import java.io.PrintWriter;

public interface GenericHttpResponse {

    PrintWriter getWriter() throws IOException;

    void sendError(int sc) throws IOException;

    void sendError(int sc, String msg) throws IOException;

    void setContentType(String type);

    void setHeader(String name, String value);

    void sendRedirect(String location) throws IOException;

}
