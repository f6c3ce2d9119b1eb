// Stand-in for the host's TemplateRenderer: renders Velocity templates from the classpath, with the
// i18n resolver in the context as $i18n. References are HTML-escaped, except those whose name ends in Html.
package standin;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders classpath Velocity templates: render copies the caller's map, sets $i18n over any
 * same-named entry and strips one leading slash, so "/t/x.vm" loads "t/x.vm".
 */
public class VelocityTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();
    private final I18nResolver i18nResolver;

    public VelocityTemplateRenderer(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.EVENTHANDLER_REFERENCEINSERTION, EscapeHtmlReference.class.getName());
        engine.setProperty("eventhandler.escape.html.match", "^(?!.*Html\\}?$).*");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
        velocityContext.put("i18n", i18nResolver);
        engine.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8")
                .merge(velocityContext, writer);
    }
}
