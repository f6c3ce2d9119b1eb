// Stand-in for Confluence's content managers (PageManager, CommentManager, AttachmentManager, SpaceManager,
// PageManagerInternal) and REST API services (ContentService, SpaceService, ChildContentService,
// ContentMacroService, CQLSearchService): spaces, pages, blog posts, comments, attachments and macros held in
// memory, seeded by the host.
package standin;

import com.atlassian.confluence.api.model.Depth;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Container;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.MacroInstance;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.LimitedRequest;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.PageResponseImpl;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.content.ChildContentService;
import com.atlassian.confluence.api.service.content.ContentMacroService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.internal.pages.PageManagerInternal;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.LocalDate;

/**
 * Confluence content in memory. Every piece of content has one id, unique across kinds; an edit is recorded with
 * {@link #addVersion}, which keeps the current object (and its id) and stores the old state as a historical
 * version with its own id, as Confluence does.
 *
 * <p>The managers ({@link #getPageManager()}, {@link #getCommentManager()} and this object as attachment, space
 * and internal page manager) answer whatever exists. The REST API services answer only current content that the
 * user in {@link AuthenticatedUserThreadLocal} may view, as the permission manager decides.
 */
public class ConfluenceContent implements AttachmentManager, SpaceManager, PageManagerInternal, ContentService,
        SpaceService, ChildContentService, ContentMacroService, CQLSearchService {

    public static final String LOCATION_FOOTER = "footer";
    public static final String LOCATION_INLINE = "inline";
    public static final String LOCATION_RESOLVED = "resolved";

    private static final Pattern CQL_TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|\\S+)\\s*");

    private final PermissionManager permissionManager;
    private final Map<Long, Space> spaces = new ConcurrentHashMap<>();
    private final Map<Long, ContentEntityObject> contents = new ConcurrentHashMap<>();
    private final Map<Long, String> commentLocations = new ConcurrentHashMap<>();
    private final Set<Long> resolvedComments = ConcurrentHashMap.newKeySet();
    private final Map<Long, Integer> commentParentVersions = new ConcurrentHashMap<>();
    private final Map<String, MacroInstance> macros = new ConcurrentHashMap<>();
    private final PageManager pageManager = new Pages();
    private final CommentManager commentManager = new Comments();

    public ConfluenceContent(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    // ---- seeding ----

    public Space addSpace(long id, String key, String name) {
        Space space = new Space(key);
        space.setId(id);
        space.setName(name);
        space.setCreationDate(new Date());
        spaces.put(id, space);
        return space;
    }

    /** A page in the space; {@code parent} is null for a top-level page. */
    public Page addPage(long id, Space space, String title, Page parent, Date created) {
        Page page = init(new Page(), id, title, created);
        page.setSpace(space);
        page.setParent(parent);
        return store(page);
    }

    public BlogPost addBlogPost(long id, Space space, String title, Date created) {
        BlogPost blogPost = init(new BlogPost(), id, title, created);
        blogPost.setSpace(space);
        return store(blogPost);
    }

    /**
     * A top-level comment on a page, blog post or attachment, made on its current version, at
     * {@link #LOCATION_FOOTER} or {@link #LOCATION_INLINE}.
     */
    public Comment addComment(long id, ContentEntityObject container, String location, Date created) {
        Comment comment = init(new Comment(), id, null, created);
        comment.setContainer(container);
        commentLocations.put(id, location);
        commentParentVersions.put(id, container.getVersion());
        return store(comment);
    }

    /** A reply to a comment: same container, location and container version as the comment. */
    public Comment addReply(long id, Comment parent, Date created) {
        Comment reply = init(new Comment(), id, null, created);
        reply.setContainer(parent.getContainer());
        reply.setParent(parent);
        commentLocations.put(id, commentLocations.get(parent.getId()));
        commentParentVersions.put(id, commentParentVersions.get(parent.getId()));
        return store(reply);
    }

    /** Marks an inline comment resolved or open again. */
    public void setResolved(Comment comment, boolean resolved) {
        if (resolved) {
            resolvedComments.add(comment.getId());
        } else {
            resolvedComments.remove(comment.getId());
        }
    }

    public boolean isResolved(Comment comment) {
        return resolvedComments.contains(comment.getId());
    }

    /** An attachment (version 1) of a page or blog post; the file name is its title. */
    public Attachment addAttachment(long id, ContentEntityObject container, String fileName, Date created) {
        Attachment attachment = init(new Attachment(), id, fileName, created);
        attachment.setContainer(container);
        return store(attachment);
    }

    /**
     * Records an edit of current content: its present state is kept as a historical version with the given id,
     * and the content's version number goes up by one. Returns the historical version.
     */
    public ContentEntityObject addVersion(ContentEntityObject content, long historicalId) {
        ContentEntityObject old = copyOf(content);
        old.setId(historicalId);
        old.setVersion(content.getVersion());
        old.setTitle(content.getTitle());
        old.setCreationDate(content.getCreationDate());
        old.setOriginalVersion(content);
        store(old);
        content.setVersion(content.getVersion() + 1);
        return old;
    }

    /** A macro placed in the given version of the content (0 means its current version). */
    public MacroInstance addMacro(ContentEntityObject content, int version, String macroId, String name, String body) {
        MacroInstance macro = new MacroInstance(name, body);
        macros.put(macroKey(content.getId(), version != 0 ? version : content.getVersion(), macroId), macro);
        return macro;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public CommentManager getCommentManager() {
        return commentManager;
    }

    // ---- AttachmentManager ----

    @Override
    public Attachment getAttachment(long id) {
        return byId(id, Attachment.class);
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return getAttachment(content, fileName, 0);
    }

    /** Version 0 gives the current version. */
    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName, int version) {
        if (content == null) {
            return null;
        }
        Attachment current = latest(Attachment.class)
                .filter(attachment -> content.getLatestVersion().equals(attachment.getContainer())
                        && Objects.equals(fileName, attachment.getFileName()))
                .findFirst().orElse(null);
        return current == null || version == 0 ? current : versionOf(current, version, Attachment.class);
    }

    @Override
    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return latest(Attachment.class)
                .filter(attachment -> attachment.getContainer().equals(content.getLatestVersion()) && isCurrent(attachment))
                .collect(Collectors.toList());
    }

    // ---- SpaceManager ----

    @Override
    public Space getSpace(String spaceKey) {
        return spaces.values().stream().filter(space -> space.getKey().equals(spaceKey)).findFirst().orElse(null);
    }

    @Override
    public Space getSpace(long id) {
        return spaces.get(id);
    }

    // ---- PageManagerInternal ----

    /** The current child pages the current user may view: direct ones for {@link Depth#ROOT}, else all. */
    @Override
    public PageResponse<Page> getChildren(Page page, LimitedRequest request, Depth depth) {
        List<Page> children = latest(Page.class)
                .filter(child -> isUnder(child, (Page) page.getLatestVersion(), depth) && isVisible(child))
                .collect(Collectors.toList());
        return slice(children, request.getStart(), request.getLimit());
    }

    // ---- ContentService ----

    @Override
    public ContentFinder find(Expansion... expansions) {
        return new ContentFinder() {
            private ContentType type;
            private com.atlassian.confluence.api.model.content.Space space;
            private String title;
            private Collection<ContentStatus> statuses = List.of(ContentStatus.CURRENT);
            private LocalDate createdDate;

            @Override
            public ContentFinder withType(ContentType type) {
                this.type = type;
                return this;
            }

            @Override
            public ContentFinder withSpace(com.atlassian.confluence.api.model.content.Space space) {
                this.space = space;
                return this;
            }

            @Override
            public ContentFinder withTitle(String title) {
                this.title = title;
                return this;
            }

            @Override
            public ContentFinder withStatus(Collection<ContentStatus> statuses) {
                this.statuses = statuses;
                return this;
            }

            @Override
            public ContentFinder withCreatedDate(LocalDate createdDate) {
                this.createdDate = createdDate;
                return this;
            }

            @Override
            public PageResponse<Content> fetchMany(ContentType fetchType, PageRequest request) {
                return search(latest(AbstractPage.class)
                        .filter(page -> page.getType().equals(fetchType.getValue())
                                && (type == null || type.equals(fetchType))
                                && (space == null || isInSpace(page, space))
                                && (title == null || title.equals(page.getTitle()))
                                && statuses.contains(page.getContentStatusObject())
                                && (createdDate == null
                                        || createdDate.equals(LocalDate.fromDateFields(page.getCreationDate())))), request);
            }
        };
    }

    // ---- SpaceService ----

    /** Finds the space's current pages and blog posts; depth defaults to {@link Depth#ALL}. */
    @Override
    public SpaceContentFinder findContent(com.atlassian.confluence.api.model.content.Space space,
            Expansion... expansions) {
        return new SpaceContentFinder() {
            private Depth depth = Depth.ALL;

            @Override
            public SpaceContentFinder withDepth(Depth depth) {
                this.depth = depth != null ? depth : Depth.ALL;
                return this;
            }

            @Override
            public PageResponse<Content> fetchMany(ContentType type, PageRequest request) {
                return search(latest(AbstractPage.class)
                        .filter(page -> page.getType().equals(type.getValue()) && isInSpace(page, space)
                                && isCurrent(page)
                                && (depth == Depth.ALL || !(page instanceof Page) || ((Page) page).getParent() == null)),
                        request);
            }

            @Override
            public Map<ContentType, PageResponse<Content>> fetchMappedByType(PageRequest request) {
                Map<ContentType, PageResponse<Content>> result = new LinkedHashMap<>();
                result.put(ContentType.PAGE, fetchMany(ContentType.PAGE, request));
                result.put(ContentType.BLOG_POST, fetchMany(ContentType.BLOG_POST, request));
                return result;
            }
        };
    }

    // ---- ChildContentService ----

    /**
     * Finds the children of a page, blog post, attachment or comment: comments (a comment's children are its
     * replies), pages and attachments. Depth defaults to {@link Depth#ROOT}; an empty location set or parent
     * version 0 does not filter. {@link #LOCATION_INLINE} matches every inline comment, {@link #LOCATION_RESOLVED}
     * the resolved ones.
     */
    @Override
    public ChildContentFinder findContent(ContentId parentId, Expansion... expansions) {
        return new ChildContentFinder() {
            private Depth depth = Depth.ROOT;
            private Set<String> locations = Set.of();
            private int parentVersion;

            @Override
            public ChildContentFinder withDepth(Depth depth) {
                this.depth = depth;
                return this;
            }

            @Override
            public ChildContentFinder withLocation(Set<String> locations) {
                this.locations = locations;
                return this;
            }

            @Override
            public ChildContentFinder withParentVersion(int parentVersion) {
                this.parentVersion = parentVersion;
                return this;
            }

            @Override
            public PageResponse<Content> fetchMany(ContentType type, PageRequest request) {
                ContentEntityObject parent = contents.get(parentId.asLong());
                if (parent == null) {
                    return PageResponseImpl.empty();
                }
                ContentEntityObject current = parent.getLatestVersion();
                Stream<? extends ContentEntityObject> children;
                if (ContentType.COMMENT.equals(type)) {
                    children = latest(Comment.class).filter(comment -> isCommentOf(comment, current)
                            && (locations.isEmpty() || locations.stream().anyMatch(location -> isAt(comment, location)))
                            && (parentVersion == 0 || commentParentVersions.get(comment.getId()) == parentVersion));
                } else if (ContentType.PAGE.equals(type) && current instanceof Page) {
                    children = latest(Page.class).filter(page -> isUnder(page, (Page) current, depth));
                } else if (ContentType.ATTACHMENT.equals(type)) {
                    children = latest(Attachment.class).filter(attachment -> current.equals(attachment.getContainer()));
                } else {
                    children = Stream.empty();
                }
                return search(children.filter(ConfluenceContent::isCurrent), request);
            }

            private boolean isCommentOf(Comment comment, ContentEntityObject parent) {
                if (parent instanceof Comment) {
                    for (Comment up = comment.getParent(); up != null; up = depth == Depth.ALL ? up.getParent() : null) {
                        if (up.equals(parent)) {
                            return true;
                        }
                    }
                    return false;
                }
                return parent.equals(comment.getContainer()) && (depth == Depth.ALL || comment.getParent() == null);
            }
        };
    }

    // ---- ContentMacroService ----

    /** Finds a macro in a version of the content (the current one unless set) that the current user may view. */
    @Override
    public MacroInstanceFinder findInContent(ContentId contentId, Expansion... expansions) {
        return new MacroInstanceFinder() {
            private int version;
            private String macroId;

            @Override
            public MacroInstanceFinder withContentVersion(int version) {
                this.version = version;
                return this;
            }

            @Override
            public MacroInstanceFinder withMacroId(String macroId) {
                this.macroId = macroId;
                return this;
            }

            @Override
            public MacroInstance fetchOneOrNull() {
                ContentEntityObject content = contents.get(contentId.asLong());
                if (content == null || !isVisible(content)) {
                    return null;
                }
                ContentEntityObject current = content.getLatestVersion();
                return macros.get(macroKey(current.getId(), version != 0 ? version : current.getVersion(), macroId));
            }
        };
    }

    // ---- CQLSearchService ----

    /**
     * Runs a query of {@code field = value} terms joined by {@code and}, over the fields {@code type},
     * {@code space} (key) and {@code title}; values may be quoted. Any other query is rejected with
     * {@link IllegalArgumentException}, as Confluence rejects invalid CQL.
     */
    @Override
    public PageResponse<Content> searchContent(String cql, SearchContext searchContext, PageRequest pageRequest,
            Expansion... expansions) {
        if (cql == null || cql.isBlank()) {
            throw new IllegalArgumentException("A CQL query is required");
        }
        Predicate<ContentEntityObject> filter = content -> true;
        // Only field = value terms on type, space and title, joined by and, are understood here;
        // valid CQL that Confluence accepts, such as terms joined by or, order by clauses, the ~
        // and != operators or other fields, is rejected by this stub with
        // IllegalArgumentException.
        for (String term : cql.trim().split("(?i)\\s+and\\s+")) {
            Matcher matcher = CQL_TERM.matcher(term);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Unsupported CQL: " + cql);
            }
            String value = matcher.group(2).replaceAll("^[\"']|[\"']$", "");
            switch (matcher.group(1).toLowerCase(Locale.ROOT)) {
                case "type":
                    filter = filter.and(content -> content.getType().equals(value));
                    break;
                case "space":
                    filter = filter.and(content -> spaceOf(content) != null && value.equals(spaceOf(content).getKey()));
                    break;
                case "title":
                    filter = filter.and(content -> value.equals(content.getTitle()));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported CQL field: " + matcher.group(1));
            }
        }
        return search(latest(ContentEntityObject.class).filter(filter).filter(ConfluenceContent::isCurrent), pageRequest);
    }

    // ---- helpers ----

    private PageResponse<Content> search(Stream<? extends ContentEntityObject> found, PageRequest request) {
        List<Content> visible = found.filter(this::isVisible).map(ConfluenceContent::toContent)
                .collect(Collectors.toList());
        return slice(visible, request.getStart(), request.getLimit());
    }

    private boolean isVisible(ContentEntityObject content) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content);
    }

    private static <T> PageResponse<T> slice(List<T> all, int start, int limit) {
        int from = Math.min(Math.max(start, 0), all.size());
        int to = Math.min(from + Math.max(limit, 0), all.size());
        return PageResponseImpl.from(all.subList(from, to), to < all.size());
    }

    /** Current versions of the given kind, by id. */
    private <T extends ContentEntityObject> Stream<T> latest(Class<T> type) {
        return contents.values().stream().filter(type::isInstance).map(type::cast)
                .filter(ContentEntityObject::isLatestVersion)
                .sorted(Comparator.comparingLong(ContentEntityObject::getId));
    }

    private <T extends ContentEntityObject> T byId(long id, Class<T> type) {
        ContentEntityObject content = contents.get(id);
        return type.isInstance(content) ? type.cast(content) : null;
    }

    /** The given version of the content: the current object or one of its historical versions; null if none. */
    private <T extends ContentEntityObject> T versionOf(ContentEntityObject content, int version, Class<T> type) {
        ContentEntityObject current = content.getLatestVersion();
        if (current.getVersion() == version) {
            return type.isInstance(current) ? type.cast(current) : null;
        }
        return contents.values().stream()
                .filter(old -> old.getLatestVersion() == current && old.getVersion() == version && type.isInstance(old))
                .map(type::cast).findFirst().orElse(null);
    }

    private boolean isAt(Comment comment, String location) {
        String own = commentLocations.get(comment.getId());
        return LOCATION_RESOLVED.equals(location)
                ? LOCATION_INLINE.equals(own) && resolvedComments.contains(comment.getId())
                : location.equals(own);
    }

    private static boolean isCurrent(ContentEntityObject content) {
        return ContentStatus.CURRENT.equals(content.getContentStatusObject());
    }

    private static boolean isUnder(Page page, Page ancestor, Depth depth) {
        for (Page up = page.getParent(); up != null; up = depth == Depth.ALL ? up.getParent() : null) {
            if (up.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInSpace(AbstractPage page, com.atlassian.confluence.api.model.content.Space space) {
        return page.getSpace() != null && (space.getKey() != null
                ? space.getKey().equals(page.getSpaceKey()) : space.getId() == page.getSpace().getId());
    }

    private static Space spaceOf(ContentEntityObject content) {
        if (content instanceof SpaceContentEntityObject) {
            return ((SpaceContentEntityObject) content).getSpace();
        }
        if (content instanceof Comment) {
            return spaceOf(((Comment) content).getContainer());
        }
        if (content instanceof Attachment) {
            return spaceOf(((Attachment) content).getContainer());
        }
        return null;
    }

    /** The REST API view of the content, with its container expanded. */
    private static Content toContent(ContentEntityObject content) {
        Space space = spaceOf(content);
        com.atlassian.confluence.api.model.content.Space apiSpace = space == null ? null
                : com.atlassian.confluence.api.model.content.Space.builder()
                        .key(space.getKey()).id(space.getId()).name(space.getName()).build();
        Container container = apiSpace;
        if (content instanceof Comment) {
            container = toContent(((Comment) content).getContainer());
        } else if (content instanceof Attachment) {
            container = toContent(((Attachment) content).getContainer());
        }
        // Whatever expansions the caller asked for, the built Content carries only id, type,
        // title, space, container and status; Confluence's REST services fill in requested
        // expansions such as body or version, which this stub never does.
        return Content.builder().id(ContentId.of(content.getId())).type(ContentType.valueOf(content.getType()))
                .title(content.getTitle()).space(apiSpace).container(container)
                .status(content.getContentStatusObject()).build();
    }

    private static String macroKey(long contentId, int version, String macroId) {
        return contentId + "|" + version + "|" + macroId;
    }

    private static <T extends ContentEntityObject> T init(T content, long id, String title, Date created) {
        content.setId(id);
        content.setTitle(title);
        content.setCreationDate(created);
        return content;
    }

    private <T extends ContentEntityObject> T store(T content) {
        contents.put(content.getId(), content);
        return content;
    }

    private static ContentEntityObject copyOf(ContentEntityObject content) {
        if (content instanceof Page) {
            Page page = new Page();
            page.setSpace(((Page) content).getSpace());
            page.setParent(((Page) content).getParent());
            return page;
        }
        if (content instanceof BlogPost) {
            BlogPost blogPost = new BlogPost();
            blogPost.setSpace(((BlogPost) content).getSpace());
            return blogPost;
        }
        if (content instanceof Comment) {
            Comment comment = new Comment();
            comment.setContainer(((Comment) content).getContainer());
            comment.setParent(((Comment) content).getParent());
            return comment;
        }
        Attachment attachment = new Attachment();
        attachment.setContainer(((Attachment) content).getContainer());
        return attachment;
    }

    /** Pages and blog posts, by id. */
    private class Pages implements PageManager {
        @Override
        public AbstractPage getById(long id) {
            return byId(id, AbstractPage.class);
        }

        @Override
        public AbstractPage getOtherVersion(ContentEntityObject original, int version) {
            return versionOf(original, version, AbstractPage.class);
        }

        @Override
        public AbstractPage getAbstractPage(long id) {
            return getById(id);
        }

        @Override
        public Page getPage(String spaceKey, String title) {
            return latest(Page.class).filter(page -> isCurrent(page) && Objects.equals(spaceKey, page.getSpaceKey())
                    && Objects.equals(title, page.getTitle())).findFirst().orElse(null);
        }

        /** The current blog post with this title in the space, created on the calendar's day in its time zone. */
        @Override
        public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
            ZoneId zone = day.getTimeZone().toZoneId();
            java.time.LocalDate wanted = day.toInstant().atZone(zone).toLocalDate();
            return latest(BlogPost.class).filter(post -> isCurrent(post) && Objects.equals(spaceKey, post.getSpaceKey())
                    && Objects.equals(title, post.getTitle())
                    && post.getCreationDate().toInstant().atZone(zone).toLocalDate().equals(wanted))
                    .findFirst().orElse(null);
        }
    }

    /** Comments, by id. */
    private class Comments implements CommentManager {
        @Override
        public Comment getById(long id) {
            return byId(id, Comment.class);
        }

        @Override
        public Comment getOtherVersion(ContentEntityObject original, int version) {
            return versionOf(original, version, Comment.class);
        }

        @Override
        public Comment getComment(long id) {
            return getById(id);
        }
    }
}
