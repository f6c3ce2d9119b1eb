package com.pelneto.accesslog.confluence.util;

import com.atlassian.confluence.api.model.Depth;
import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.MacroInstance;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.LimitedRequestImpl;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.content.ChildContentService;
import com.atlassian.confluence.api.service.content.ContentMacroService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.internal.pages.PageManagerInternal;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.pelneto.accesslog.common.util.PaginationUtils;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Wraps Confluence services and managers for content lookups. Lookups by id try the page manager
 * first and fall back to the comment manager, so a page and a comment sharing an id would resolve
 * to the page.
 */
public class ConfluenceContentUtils
{
    /**
     * Only these types are queried by getContent; any other type, or null, yields an empty list
     * without a query.
     */
    public static final ImmutableList<ContentType> ABSTRACT_PAGE_CONTENT_TYPES =
        ImmutableList.of(ContentType.PAGE, ContentType.BLOG_POST);
    /**
     * Posting days are year, month and day joined by this separator. String.split treats it as a
     * regular expression.
     */
    private static final String POSTING_DAY_SEPARATOR = "-";
    public static final String COMMENT_LOCATION_INLINE = "inline";
    public static final String COMMENT_LOCATION_FOOTER = "footer";
    public static final String COMMENT_LOCATION_RESOLVED = "resolved";
    public static final ImmutableList<String> COMMENT_LOCATIONS = ImmutableList.of(COMMENT_LOCATION_INLINE,
        COMMENT_LOCATION_FOOTER, COMMENT_LOCATION_RESOLVED);
    /**
     * Passed to the child content finder to restrict results to inline comments.
     */
    public static final ImmutableSet<String> INLINE_COMMENT_LOCATIONS = ImmutableSet.of(COMMENT_LOCATION_INLINE);

    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final CommentManager commentManager;
    private final ContentService contentService;
    private final ChildContentService childContentService;
    private final SpaceService spaceService;
    private final ContentMacroService contentMacroService;
    private final SpaceManager spaceManager;
    private final CQLSearchService cqlSearchService;

    public ConfluenceContentUtils(PageManager pageManager,
        AttachmentManager attachmentManager, CommentManager commentManager, ContentService contentService,
        ChildContentService childContentService, SpaceService spaceService, ContentMacroService contentMacroService,
        SpaceManager spaceManager, CQLSearchService cqlSearchService)
    {
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.commentManager = commentManager;
        this.contentService = contentService;
        this.childContentService = childContentService;
        this.spaceService = spaceService;
        this.contentMacroService = contentMacroService;
        this.spaceManager = spaceManager;
        this.cqlSearchService = cqlSearchService;
    }

    /**
     * Depth.ALL and an empty location set are passed, so nested replies come back along with
     * top-level comments.
     */
    public List<Content> getDescendantCommentsOfContent(long pageId, int parentVersion, int start, int limit)
    {
        return getCommentsOfContent(pageId, parentVersion, Collections.<String>emptySet(), Depth.ALL, start, limit);
    }

    public List<Content> getCommentsOfContent(long contentId, int parentVersion, Set<String> location, Depth depth,
        int start, int limit)
    {
        // The finder takes a ContentId, so the numeric id goes through its string form.
        ChildContentService.ChildContentFinder finder =
            childContentService.findContent(ContentId.valueOf(String.valueOf(contentId)));

        finder = finder.withDepth(depth);

        finder = finder.withLocation(location);

        finder = finder.withParentVersion(parentVersion);

        // Only this one page of results is returned. Callers page further by advancing start.
        return finder.fetchMany(ContentType.COMMENT, new SimplePageRequest(start, limit)).getResults();
    }

    public List<Content> getContentOfSpace(String spaceKey, Depth depth, @Nullable ContentType contentType, int start,
        int limit)
    {
        SpaceService.SpaceContentFinder finder = spaceService.findContent(Space.builder().key(spaceKey).build());

        finder = finder.withDepth(depth);

        // start - inclusive, limit - max. number of items to return
        SimplePageRequest pageRequest = new SimplePageRequest(start, limit);

        // With no type given, every per-type response is flattened into one list, each fetched
        // with the same start and limit.
        return
            contentType != null ? finder.fetchMany(contentType, pageRequest).getResults() :
            finder.fetchMappedByType(pageRequest).values().stream()
                .flatMap(response -> response.getResults().stream())
                .collect(Collectors.toList());
    }

    /**
     * This method returns the list of {@link ContentType#PAGE}s or {@link ContentType#BLOG_POST}s based on the params
     *
     * @param type {@link ContentType} eg.: page, blogpost; defaults to page
     * @param spaceKey {@code Space.getKey()} of the {@link Space} that the pages belong to
     * @param title Title of the page
     * @param statuses {@link ContentStatus} names
     * @param postingDay Posting day of the blogpost
     * @param start Start index
     * @param limit Max No. of elements to be fetched
     *
     * @return {@link List} of {@link ContentType#PAGE}s or {@link ContentType#BLOG_POST}s
     */
    public List<Content> getContent(@Nullable String type, @Nullable String spaceKey, @Nullable String title,
        List<String> statuses, @Nullable String postingDay, String start, String limit)
    {
        // String parameters from a request are converted here. A missing type means PAGE. A
        // non-numeric start becomes 0 and a non-numeric limit becomes 25. An unparsable posting
        // day means no date filter. The posting day goes through Date to a LocalDate in the
        // default time zone. A space key that names no space gives an empty list.
        Optional<DateTime> blogPostPublishedDate = getBlogPostPublishedDate(postingDay, POSTING_DAY_SEPARATOR);
        LocalDate publishedDateLocalDate = blogPostPublishedDate.isPresent() ?
            LocalDate.fromDateFields(new Date(blogPostPublishedDate.get().getMillis())) : null;
        com.atlassian.confluence.spaces.Space space = !Strings.isNullOrEmpty(spaceKey) ? spaceManager.getSpace(spaceKey) : null;
        if (!Strings.isNullOrEmpty(spaceKey) && space == null)
        {
            return Collections.<Content>emptyList();
        }
        return getContent(
            type != null ? ContentType.valueOf(type) : ContentType.PAGE,
            space != null ?
                Space.builder().key(spaceKey).id(space.getId()).build() : null,
            title,
            ConfluenceRecordsParserUtils.parseContentStatuses(statuses),
            publishedDateLocalDate, NumberUtils.toInt(start), NumberUtils.toInt(limit, ConfluenceRecordsParserUtils.DEFAULT_LIMIT));
    }

    public List<Content> getContent(@Nullable ContentType type, @Nullable Space space, @Nullable String title,
        Set<ContentStatus> statuses, @Nullable LocalDate postingDate, int start, int limit)
    {
        List<Content> result = Collections.<Content>emptyList();
        // ImmutableList.contains(null) is false, so a null type also returns the empty list.
        if (!ABSTRACT_PAGE_CONTENT_TYPES.contains(type))
        {
            return result;
        }
        // Expanding "container" makes each result carry its space.
        ContentService.ContentFinder finder = contentService.find(Expansions.of("container").toArray());

        // The builder methods return a broader finder type; the cast restores ContentFinder so
        // withStatus can be chained.
        finder = (ContentService.ContentFinder) finder.withType(type);

        if (space != null)
        {
            finder = (ContentService.ContentFinder) finder.withSpace(space);
        }

        if (title != null)
        {
            finder = (ContentService.ContentFinder) finder.withTitle(title);
        }

        // A null or empty status set applies no status filter.
        if (!CollectionUtils.isEmpty(statuses))
        {
            finder = finder.withStatus(statuses);
        }

        // The posting date only filters blog posts. For pages it is ignored.
        if (ContentType.BLOG_POST.equals(type) && postingDate != null)
        {
            finder = (ContentService.ContentFinder) finder.withCreatedDate(postingDate);
        }

        PageResponse<Content> contentPageResponse = finder.fetchMany(type, new SimplePageRequest(start, limit));
        return contentPageResponse.getResults();
    }

    /**
     * This method returns the content identified by contentId if its status is one of the given statuses
     *
     * If a non-zero version is provided the correct version of the content is returned if it exists
     * @param contentId Id of the content
     * @param statuses Accepted {@link ContentStatus}es
     * @param version Version of the content
     * @return {@link Optional} of {@link ContentEntityObject}
     */
    public Optional<ContentEntityObject> getContentById(long contentId, Set<ContentStatus> statuses, int version)
    {
        // Version 0 means the current version. The content is returned only if its status is in
        // statuses, which must not be null.
        Optional<ContentEntityObject> result = Optional.empty();
        ContentEntityObject contentEntityObject = getContentByIdAndVersion(pageManager, contentId, version).orElse(null);
        if (contentEntityObject == null)
        {
            contentEntityObject = getContentByIdAndVersion(commentManager, contentId, version).orElse(null);
        }

        if (contentEntityObject != null && statuses.contains(contentEntityObject.getContentStatusObject()))
        {
            result = Optional.of(contentEntityObject);
        }
        return result;
    }

    public Optional<MacroInstance> getMacroBody(long contentId, int version, String macroId)
    {
        // No expansions are requested.
        ContentMacroService.MacroInstanceFinder finder =
            contentMacroService.findInContent(ContentId.valueOf(String.valueOf(contentId)), Expansions.EMPTY.toArray());

        finder = finder.withContentVersion(version);

        finder = finder.withMacroId(macroId);

        // Empty when no macro with this id exists in that content version.
        return Optional.ofNullable(finder.fetchOneOrNull());
    }

    public Optional<ContentEntityObject> getContentById(long contentId)
    {
        ContentEntityObject result = getContentByIdAndVersion(pageManager, contentId, 0).orElse(null);
        if (result == null)
        {
            result = getContentByIdAndVersion(commentManager, contentId, 0).orElse(null);
        }
        return Optional.ofNullable(result);
    }

    public List<Page> getChildPages(long contentId, int parentVersion, int start, int limit)
    {
        List<Page> result = Collections.emptyList();
        // parentVersion selects which version of the page to read; 0 means current.
        AbstractPage abstractPage =
            (AbstractPage) getContentByIdAndVersion(pageManager, contentId, parentVersion).orElse(null);

        // Only pages have children here. Blog posts, comments and missing ids give an empty list.
        if (abstractPage != null && ContentType.PAGE.getValue().equals(abstractPage.getType()))
        {
            // The internal page manager is looked up from the component locator on every call
            // rather than injected.
            PageManagerInternal pageManagerInternal =
                ComponentLocator.getComponent(PageManagerInternal.class);
            // The request's maximum limit equals limit, and Depth.ROOT keeps only direct children.
            result = pageManagerInternal.getChildren((Page) abstractPage, LimitedRequestImpl.create(start, limit, limit),
                Depth.ROOT).getResults();
        }
        return result;
    }

    /**
     * This method returns the list of {@link Content}s that was returned by running the given search on a
     * {@code SearchContext}
     *
     * @param encodedCQLSearch CQL query to run
     * @param base64EncodedCQLContext Encoded representation of a confluence CQL search context
     * @param start Start index
     * @param limit Max No. of elements to be fetched
     * @return {@link List} of {@link Content}s
     */
    public List<Content> getContentFromCqlSearch(String encodedCQLSearch, @Nullable String base64EncodedCQLContext,
        int start, int limit)
    {
        // Without a context string the search runs against SearchContext.EMPTY. Otherwise the
        // string is decoded by RequestUtils and read as JSON into a SearchContext.
        return cqlSearchService.searchContent(encodedCQLSearch,
            !Strings.isNullOrEmpty(base64EncodedCQLContext) ?
                SearchContext.deserialize(RequestUtils.decode(base64EncodedCQLContext), new ObjectMapper()) :
                    SearchContext.EMPTY, new SimplePageRequest(start, limit),  Expansions.of("container").toArray())
            .getResults();
    }

    /**
     * Gets {@link AbstractPage} object by id
     *
     * @param pageId Id of the page
     * @return {@link AbstractPage}
     */
    public Optional<AbstractPage> getAbstractPageById(@Nullable Long pageId)
    {
        // A null id returns empty without touching the page manager.
        AbstractPage abstractPage = null;
        if (pageId != null)
        {
            abstractPage = pageManager.getAbstractPage(pageId);
        }
        return Optional.ofNullable(abstractPage);
    }

    /**
     * Gets {@link AbstractPage} object by space key and title of the {@link AbstractPage}
     *
     * @param spaceKey Space key
     * @param title Title of the abstract page
     * @param postingDay Posting day of the blogpost
     * @param postingDaySeparator Separator of posting day year, month and day parts
     *
     * @return {@link Optional} object with {@link AbstractPage} abstract page value or empty
     */
    public Optional<AbstractPage> getAbstractPageBySpaceKeyAndTitle(@Nullable String spaceKey, @Nullable String title,
        @Nullable String postingDay, String postingDaySeparator)
    {
        AbstractPage page = null;
        // Both space key and title are required. A page is tried first, then a blog post, which
        // also needs a parsable posting day.
        if (!Strings.isNullOrEmpty(spaceKey) && !Strings.isNullOrEmpty(title))
        {
            page = pageManager.getPage(spaceKey, title);
            if (page == null)
            {
                Optional<BlogPost> blogPost =
                    getBlogPostBySpaceAndTitleAndPostingDay(spaceKey, title, postingDay, postingDaySeparator);
                if (blogPost.isPresent())
                {
                    page = blogPost.get();
                }
            }
            return Optional.ofNullable(page);
        }
        return Optional.empty();
    }

    /**
     * Gets {@link com.atlassian.confluence.spaces.Space} object by key
     *
     * @param spaceKey Space key
     * @return {@link com.atlassian.confluence.spaces.Space}
     */
    public Optional<com.atlassian.confluence.spaces.Space> getSpace(@Nullable String spaceKey)
    {
        // Only null skips the lookup; an empty key is still passed to the space manager.
        return Optional.ofNullable(spaceKey != null ? spaceManager.getSpace(spaceKey) : null);
    }

    /**
     * Gets {@link Attachment} by id
     *
     * @param attachmentId Attachment id
     * @return {@link Attachment}
     */
    public Optional<Attachment> getAttachment(long attachmentId)
    {
        return Optional.ofNullable(attachmentManager.getAttachment(attachmentId));
    }

    /**
     * Gets {@link Comment} by id
     *
     * @param commentId Comment Id
     * @return {@link Comment}
     */
    public Optional<Comment> getComment(long commentId)
    {
        return Optional.ofNullable(commentManager.getComment(commentId));
    }

    /**
     * Gets {@link Attachment} by the id of its page and its filename
     *
     * @param pageId Id of the {@link AbstractPage} object
     * @param attachmentFilename Filename of the attachment
     * @return {@link Attachment}
     */
    public Optional<Attachment> getAttachment(long pageId, String attachmentFilename)
    {
        Optional<AbstractPage> page = getAbstractPageById(pageId);
        // Empty when the page does not exist or has no attachment with that filename.
        return Optional.ofNullable(page.isPresent() ?
            attachmentManager.getAttachment(page.get(), attachmentFilename) : null);
    }

    /**
     * Gets {@link ContentEntityObject} object by id and version
     *
     * @param id content id
     * @param version version
     * @return {@link ContentEntityObject}
     */
    public Optional<ContentEntityObject> getContentByIdAndVersion(long id, int version)
    {
        Optional<ContentEntityObject> abstractPage = getContentByIdAndVersion(pageManager, id, version);
        return abstractPage.isPresent() ? abstractPage : getContentByIdAndVersion(commentManager, id, version);
    }

    private Optional<ContentEntityObject> getContentByIdAndVersion(
        ContentEntityManager contentEntityManager, long contentId, int version)
    {
        // Version 0 keeps the current entity. Otherwise the requested version of that entity is
        // fetched, and the result is empty if that version does not exist.
        ContentEntityObject contentEntityObject = contentEntityManager.getById(contentId);
        if (contentEntityObject != null && version != 0)
        {
            contentEntityObject = contentEntityManager.getOtherVersion(contentEntityObject, version);
        }
        return Optional.ofNullable(contentEntityObject);
    }

    /**
     * Gets the comments of a given content (or the replies of an attachment comment), restricted to the given
     * attachment version if one is provided
     *
     * @param contentId Id of the content or an attachment comment
     * @param start Start index
     * @param attachmentVersion Version of the attachment
     *
     * @return {@link List<Content>}s
     */
    public List<Content> getAttachmentComments(long contentId, int start, @Nullable Integer attachmentVersion)
    {
        // A null attachmentVersion applies no version filter.
        return getInlineOrAttachmentCommentsOrCommentReplies(contentId, start, false, attachmentVersion);
    }

    /**
     * Gets all the replies of an attachment comment
     *
     * @param contentId Id of the attachment comment
     * @param start Start index
     *
     * @return {@link List<Content>}s
     */
    public List<Content> getAttachmentCommentReplies(long contentId, int start)
    {
        return getInlineOrAttachmentCommentsOrCommentReplies(contentId, start, false, null);
    }

    /**
     *  Get inline or attachment comments or their replies for a {@link ContentType#PAGE} or
     *  {@link ContentType#BLOG_POST}, at most 999 of them
     *
     * @param contentId Id of the {@link ContentType#PAGE} or {@link ContentType#BLOG_POST} or attachment
     * @param start Start index
     * @param isInlineComment If this is an inline comment or not
     * @param attachmentVersion Version of the attachment - not needed for inline comments
     *
     * @return {@link List<Content>}s
     */
    private List<Content> getInlineOrAttachmentCommentsOrCommentReplies(long contentId, int start,
        boolean isInlineComment, Integer attachmentVersion)
    {
        ChildContentService.ChildContentFinder finder =
            childContentService.findContent(ContentId.valueOf(String.valueOf(contentId)));
        // The inline filter and the version filter are exclusive. For inline comments
        // attachmentVersion is ignored.
        if (isInlineComment)
        {
            finder = finder.withLocation(INLINE_COMMENT_LOCATIONS);
        }
        else if (attachmentVersion != null)
        {
            finder = finder.withParentVersion(attachmentVersion);
        }
        // The page size is fixed at 999 and callers only choose start. Beyond 999 results, another
        // call with start advanced by 999 is needed.
        return finder.fetchMany(ContentType.COMMENT, new SimplePageRequest(start, PaginationUtils.PAGE_SIZE_LIMIT)).getResults();
    }

    /**
     * Gets the comments of a given content, only the inline ones if requested
     *
     * @param contentId Id of the content
     * @param start Start index
     * @param isInlineComments If only inline comments are requested or not
     *
     * @return {@link List<Content>}s
     */
    public List<Content> getCommentsOfContent(long contentId, int start, boolean isInlineComments)
    {
        return getInlineOrAttachmentCommentsOrCommentReplies(contentId, start, isInlineComments, null);
    }

    /**
     * Gets the {@link BlogPost} with the given space key, title and published date.
     * If published date cannot be parsed returns empty
     *
     * @param spaceKey Key of the space
     * @param title Title of the blog post
     * @param postingDay Posting day of the blogpost
     */
    private Optional<BlogPost> getBlogPostBySpaceAndTitleAndPostingDay(String spaceKey, String title,
        String postingDay, String postingDaySeparator)
    {
        BlogPost result = null;
        Optional<DateTime> publishedDate = getBlogPostPublishedDate(postingDay, postingDaySeparator);
        if (publishedDate.isPresent())
        {
            // The calendar uses the default time zone and is set to midnight of the parsed day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(publishedDate.get().getMillis());
            result = pageManager.getBlogPost(spaceKey, title, calendar);
        }
        return Optional.ofNullable(result);
    }

    /**
     * Returns published date of a blog post from the given posting day parameter
     *
     * @param postingDay Posting day of the blogpost
     * @param postingDaySeparator Separator of posting day year, month and day parts
     */
    private static Optional<DateTime> getBlogPostPublishedDate(@Nullable String postingDay, String postingDaySeparator)
    {
        DateTime result = null;
        // Each part must parse as an integer; Ints.tryParse yields null for one that does not.
        // "1-x-3" gives a null part and "1-2" gives two parts, so both return empty.
        List<Integer> postingDayValues =
            postingDay != null ?
                Arrays.stream(postingDay.split(postingDaySeparator))
                    .map(Ints::tryParse)
                    .collect(Collectors.toList()) : null;
        if (postingDayValues != null && postingDayValues.size() == 3 && !postingDayValues.contains(null))
        {
            // Exactly three integer parts are passed as year, month and day at midnight. An
            // out-of-range part such as month 13 makes the DateTime constructor throw rather than
            // return empty.
            result =
                new DateTime(postingDayValues.get(0), postingDayValues.get(1), postingDayValues.get(2), 0, 0);
        }
        return Optional.ofNullable(result);
    }
}
