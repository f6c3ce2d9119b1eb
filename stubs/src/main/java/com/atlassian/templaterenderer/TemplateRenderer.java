// Stand-in for com.atlassian.templaterenderer.TemplateRenderer (Atlassian Template Renderer API), with only the members this plug-in uses.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Renders (Velocity) templates.
 */
public interface TemplateRenderer {

    /**
     * Renders the template found on the classpath under the given name with the given context and
     * writes the result to the writer.
     *
     * @throws IOException if writing fails
     */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
