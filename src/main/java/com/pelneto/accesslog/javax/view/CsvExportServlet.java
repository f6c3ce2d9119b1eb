/*
 * Adapts the javax servlet API to a container-neutral executor: each GET request and its response
 * are wrapped in adapter objects and handed to the injected executor, which produces the whole
 * reply.
 */
package com.pelneto.accesslog.javax.view;

import com.atlassian.annotations.security.AdminOnly;
import com.pelneto.accesslog.common.servlet.CsvExportServletExecutor;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;
import com.pelneto.accesslog.javax.rest.JavaxHttpResponseAdapter;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AdminOnly
public class CsvExportServlet extends HttpServlet {

  private final CsvExportServletExecutor executor;

  public CsvExportServlet(CsvExportServletExecutor executor) {
    this.executor = executor;
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // New adapters are built on each call because one servlet instance serves many requests, so
    // per-request objects must not be kept in fields.
    executor.doGet(new JavaxHttpRequestAdapter(request), new JavaxHttpResponseAdapter(response));
  }
}
