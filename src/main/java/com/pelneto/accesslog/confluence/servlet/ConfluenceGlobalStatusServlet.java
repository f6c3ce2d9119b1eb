/*
 * Confluence variant of the shared global status servlet, reusing its behaviour with the two
 * injected dependencies and supplying only its own Velocity template path.
 */
package com.pelneto.accesslog.confluence.servlet;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelneto.accesslog.common.servlet.GlobalStatusServlet;
import com.pelneto.accesslog.common.util.UserRedirect;

/**
 * Access is limited to administrators.
 */
@AdminOnly
public class ConfluenceGlobalStatusServlet extends GlobalStatusServlet{
    public ConfluenceGlobalStatusServlet(UserRedirect userRedirect, TemplateRenderer templateRenderer){
        super(userRedirect, templateRenderer);
    }
    @Override
    public String getVelocityPath() {
        // Classpath location of the Confluence template that this servlet supplies.
        return "/velocity/com/pelneto/accesslog/confluence/globalStatus.vm" ;
    }
}
