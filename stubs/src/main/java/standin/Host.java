// Example host: a small stand-in for Confluence that runs the plug-in. It starts Jetty on 127.0.0.1 with
// context path /confluence, signs in the seeded users with HTTP Basic, seeds a little content, builds the
// plug-in's start with the stand-ins, runs its ActiveObjects upgrade tasks on its database and mounts its
// filter, servlets and REST resources in the chosen servlet flavor (javax by default, jakarta with the
// argument "jakarta"). Every other URL gets a plain answer, with what Confluence sends there that the
// plug-in reads.
package standin;

import com.atlassian.confluence.internal.pages.PageManagerInternal;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pelneto.accesslog.confluence.ConfluenceAccessLogPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class Host {
    public static final String CONTEXT_PATH = "/confluence";
    public static final String REST_PATH = "/rest/accesslog/1.0";
    private static final Map<String, String> PASSWORDS = Map.of("admin", "admin", "user", "user");
    private static final Pattern INLINE_COMMENT = Pattern.compile(".*/rest/inlinecomments/[^/]+/comments/(\\d+)/?");
    private static int databases;

    final Users users = new Users();
    final CurrentRequest currentRequest = new CurrentRequest();
    final SimpleEventPublisher eventPublisher = new SimpleEventPublisher();
    final LoggingAuditConsumer auditConsumer = new LoggingAuditConsumer();
    final ConfluenceContent content;
    final SimpleClusterLockService clusterLockService = new SimpleClusterLockService();
    final ConfluenceAccessLogPlugin plugin;
    private final Server server = new Server();

    /** A plain answer of the host to a request that the plug-in does not serve. */
    record Answer(int status, Map<String, String> headers, String body) {
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        boolean jakarta = args.length > 0 && args[0].equals("jakarta");
        int port = Integer.getInteger("port", 8090);
        start(jakarta, port, new NoLicensePluginLicenseManager());
        System.out.println("Confluence stand-in (" + (jakarta ? "jakarta" : "javax") + ") on http://127.0.0.1:" + port
                + CONTEXT_PATH);
    }

    public static Host start(boolean jakarta, int port, PluginLicenseManager licenseManager) throws Exception {
        return start(jakarta, port, licenseManager, H2ActiveObjects.inMemory("host" + databases++));
    }

    /** Starts the host over the H2 database at the given URL. */
    static Host start(boolean jakarta, int port, PluginLicenseManager licenseManager, String database) throws Exception {
        Host host = new Host(jakarta, licenseManager, database);
        ServerConnector connector = new ServerConnector(host.server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        host.server.addConnector(connector);
        host.server.setHandler(jakarta ? JakartaMount.context(host) : JavaxMount.context(host));
        host.server.start();
        return host;
    }

    private Host(boolean jakarta, PluginLicenseManager licenseManager, String database) {
        users.add("8a7f808a1", "admin", "Administrator", true);
        users.add("8a7f808a2", "user", "Plain User", false);
        content = new ConfluenceContent(new ContentPermissionManager(users));
        seed();
        ComponentLocator.register(UserAccessor.class, users);
        ComponentLocator.register(PageManagerInternal.class, content);
        H2ActiveObjects activeObjects = new H2ActiveObjects(database);
        PropertiesI18nResolver i18n = new PropertiesI18nResolver("/i18n/accesslog.properties");
        plugin = new ConfluenceAccessLogPlugin(jakarta, activeObjects, new H2TransactionTemplate(activeObjects), users,
                users, i18n, new VelocityTemplateRenderer(i18n), eventPublisher, licenseManager,
                clusterLockService, currentRequest, auditConsumer, content.getPageManager(), content,
                content.getCommentManager(), content, new ContentPermissionManager(users), content, content, content,
                content, content);
        activeObjects.upgrade(plugin.getActiveObjectsUpgradeTasks());
    }

    private void seed() {
        Date created = new Date(1714641300000L);
        Space space = content.addSpace(1, "DS", "Demo space");
        Page home = content.addPage(101, space, "Home", null, created);
        content.addPage(102, space, "Plans", home, created);
        content.addBlogPost(201, space, "News", created);
        content.addComment(301, home, ConfluenceContent.LOCATION_FOOTER, created);
        content.addReply(303, content.addComment(302, home, ConfluenceContent.LOCATION_INLINE, created), created);
        content.addAttachment(401, home, "report.pdf", created);
        content.addMacro(home, home.getVersion(), "m1", "code", "print('hello')");
    }

    public void stop() throws Exception {
        server.stop();
        plugin.destroy();
    }

    /** The signed-in user name, "" for an anonymous request, or null for wrong credentials. */
    static String signIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return "";
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(PASSWORDS.get(credentials[0])) ? credentials[0] : null;
    }

    /** Sets (or, with null, clears) the current user and request of this thread for the stand-ins. */
    void enter(String userName, Object request) {
        users.setCurrentUser(userName);
        currentRequest.set(request);
        AuthenticatedUserThreadLocal.set(userName == null ? null : users.getUserByName(userName));
    }

    /**
     * What the stand-in Confluence answers at a path the plug-in doesn't serve. The login page asks an
     * anonymous browser for its credentials and sends a signed-in one on to its os_destination.
     */
    Answer answer(String method, String path, String userName, String password, String destination) {
        if (path.endsWith("/login.action")) {
            return userName == null ? new Answer(401, Map.of("WWW-Authenticate", "Basic realm=\"Confluence\""), "")
                    : new Answer(302, Map.of("Location", destination == null ? CONTEXT_PATH + "/" : destination), "");
        }
        Matcher inlineComment = INLINE_COMMENT.matcher(path);
        if (method.equals("GET") && inlineComment.matches()) {
            long id = Long.parseLong(inlineComment.group(1));
            return content.getCommentManager().getComment(id) == null ? new Answer(404, Map.of(), "")
                    : new Answer(200, Map.of("Content-Type", "application/json"), "{\"id\":" + id + "}");
        }
        if (path.endsWith("/doauthenticate.action") && userName != null) {
            boolean authenticated = method.equals("POST") && PASSWORDS.get(userName).equals(password);
            return new Answer(authenticated ? 302 : 200, authenticated
                    ? Map.of("X-AUSERNAME", userName, "Location", CONTEXT_PATH + "/admin/console.action")
                    : Map.of("X-AUSERNAME", userName), "");
        }
        if (path.endsWith("/dropauthentication.action") && userName != null) {
            return new Answer(200, Map.of("X-AUSERNAME", userName, "X-Atlassian-WebSudo", "Require-Authentication"), "");
        }
        return new Answer(200, Map.of("Content-Type", "text/plain"), "OK");
    }
}
