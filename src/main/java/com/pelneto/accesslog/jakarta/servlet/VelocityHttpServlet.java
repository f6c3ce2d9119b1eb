package com.pelneto.accesslog.jakarta.servlet;

import jakarta.servlet.http.HttpServlet;

/**
 * A servlet which provides a getter for the path to its Velocity file.
 */
public abstract class VelocityHttpServlet extends HttpServlet {
    /**
     * @return The path to the velocity file within the plugin which provides the view.
     */
    public abstract String getVelocityPath();
}
