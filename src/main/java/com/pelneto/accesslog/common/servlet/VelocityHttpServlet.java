/*
 * Servlet base that makes each subclass name the Velocity template it renders.
 */
package com.pelneto.accesslog.common.servlet;

import javax.servlet.http.HttpServlet;

public abstract class VelocityHttpServlet extends HttpServlet {

    public abstract String getVelocityPath();
}
