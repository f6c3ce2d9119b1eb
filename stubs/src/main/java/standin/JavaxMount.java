// Part of the example host (see Host): mounts the plug-in in the javax flavor (Jetty ee8, Jersey 1).
package standin;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;

/**
 * Builds the javax servlet context: the Basic sign-in filter runs before the plug-in's events
 * filter, then the plug-in's servlets, its REST resources under REST_PATH through Jersey 1 with
 * the Jackson JAXB provider, and a catch-all servlet at "/" that writes Host.answer.
 */
class JavaxMount {

    static Handler context(Host host) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(Host.CONTEXT_PATH);
        context.addFilter(new FilterHolder(signIn(host)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder((Filter) host.plugin.getEventsFilter()), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        host.plugin.getServlets().forEach((path, servlet) -> context.addServlet(new ServletHolder((Servlet) servlet), path));
        DefaultResourceConfig rest = new DefaultResourceConfig();
        rest.getSingletons().addAll(host.plugin.getRestResources());
        rest.getSingletons().add(new JacksonJaxbJsonProvider());
        context.addServlet(new ServletHolder(new ServletContainer(rest)), Host.REST_PATH + "/*");
        context.addServlet(new ServletHolder(confluence(host)), "/");
        return context.get();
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
