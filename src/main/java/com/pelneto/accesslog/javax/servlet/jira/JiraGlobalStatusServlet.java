/*
 * Jira status page, annotated @AdminOnly. It reuses GlobalStatusServlet's GET handling as is and
 * adds only the Jira template path.
 */
package com.pelneto.accesslog.javax.servlet.jira;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.javax.servlet.GlobalStatusServlet;

@AdminOnly
public class JiraGlobalStatusServlet extends GlobalStatusServlet {

    public JiraGlobalStatusServlet(UserRedirect userRedirect, TemplateRenderer renderer) {
        super(userRedirect, renderer);
    }

    @Override
    public String getVelocityPath() {
        // GlobalStatusServlet.doGet passes this path to TemplateRenderer.render.
        return "/velocity/com/pelneto/accesslog/jira/globalStatus.vm";
    }
}
