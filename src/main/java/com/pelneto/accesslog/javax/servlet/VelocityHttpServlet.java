/*
 * Base servlet whose subclasses name the Velocity template they render through getVelocityPath.
 */
package com.pelneto.accesslog.javax.servlet;

import javax.servlet.http.HttpServlet;

public abstract class VelocityHttpServlet extends HttpServlet {
    public abstract String getVelocityPath();
}
