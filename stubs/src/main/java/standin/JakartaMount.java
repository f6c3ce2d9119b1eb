// Part of the example host (see Host): mounts the plug-in in the jakarta flavor (Jetty ee10, Jersey 3).
package standin;

import java.io.IOException;
import java.util.EnumSet;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.eclipse.jetty.server.Handler;

/**
 * Builds the jakarta servlet context: the Basic sign-in filter runs before the plug-in's events
 * filter, then the plug-in's servlets, its REST resources under REST_PATH through Jersey with
 * Jackson, and a catch-all servlet at "/" that writes Host.answer.
 */
class JakartaMount {

    static Handler context(Host host) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(Host.CONTEXT_PATH);
        context.addFilter(new FilterHolder(signIn(host)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder((Filter) host.plugin.getEventsFilter()), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        host.plugin.getServlets().forEach((path, servlet) -> context.addServlet(new ServletHolder((Servlet) servlet), path));
        ResourceConfig rest = new ResourceConfig().registerInstances(host.plugin.getRestResources())
                .register(JacksonFeature.class);
        context.addServlet(new ServletHolder(new ServletContainer(rest)), Host.REST_PATH + "/*");
        context.addServlet(new ServletHolder(confluence(host)), "/");
        return context;
    }

    /** Signs in the user of the Basic credentials (anonymous without them, 401 for wrong ones). */
    private static Filter signIn(Host host) {
        return (ServletRequest request, ServletResponse response, FilterChain chain) -> {
            String userName = Host.signIn(((HttpServletRequest) request).getHeader("Authorization"));
            if (userName == null) {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                ((HttpServletResponse) response).sendError(401);
                return;
            }
            HttpServletRequest signedIn = new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getRemoteUser() {
                    return userName.isEmpty() ? null : userName;
                }
            };
            host.enter(signedIn.getRemoteUser(), signedIn);
            try {
                chain.doFilter(signedIn, response);
            } finally {
                // Clearing in finally keeps a reused thread from carrying this user and request
                // into its next request.
                host.enter(null, null);
            }
        };
    }

    private static Servlet confluence(Host host) {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Host.Answer answer = host.answer(request.getMethod(), request.getRequestURI(), request.getRemoteUser(),
                        request.getParameter("password"), request.getParameter("os_destination"));
                response.setStatus(answer.status());
                answer.headers().forEach(response::setHeader);
                response.getWriter().write(answer.body());
            }
        };
    }
}
