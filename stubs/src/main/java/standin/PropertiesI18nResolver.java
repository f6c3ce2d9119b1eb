// Stand-in for SAL's I18nResolver: reads the plug-in's own i18n properties from the classpath.
package standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertiesI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    public PropertiesI18nResolver(String resource) {
        try (InputStream in = PropertiesI18nResolver.class.getResourceAsStream(resource)) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text for the key, or the key itself when it has none. */
    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }
}
