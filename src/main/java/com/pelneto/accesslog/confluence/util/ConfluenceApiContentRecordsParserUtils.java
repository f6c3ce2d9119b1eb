/*
 * Turns Confluence REST API content (pages, blog posts and comments) into VIEW access records that
 * carry the requesting user's key and IP address from RequestData. Each public list method
 * flattens per-item results into one immutable list. Pages get a display name from their title, or
 * from space key and creation time when untitled. Comments get a name built from their parent
 * page's title and the comment's creation time. getTitleByContentId resolves the parent title by
 * trying the page, comment and attachment managers in turn.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.FormattingUtils;
import com.pelneto.accesslog.confluence.ConfluenceContentType;
import com.pelneto.accesslog.confluence.listener.event.ConfluenceContentEntity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class ConfluenceApiContentRecordsParserUtils {

    /**
     * The three managers are used only by getTitleByContentId; confluenceContentUtils supplies the
     * stored page and comment lookups used when building display names.
     */
    private final PageManager pageManager;
    private final CommentManager commentManager;
    private final AttachmentManager attachmentManager;
    private final ConfluenceContentUtils confluenceContentUtils;

    public ConfluenceApiContentRecordsParserUtils(PageManager pageManager,
                                                  CommentManager commentManager,
                                                  AttachmentManager attachmentManager,
                                                  ConfluenceContentUtils confluenceContentUtils) {
        this.pageManager = pageManager;
        this.commentManager = commentManager;
        this.attachmentManager = attachmentManager;
        this.confluenceContentUtils = confluenceContentUtils;
    }

    /**
     * Per-page lists are concatenated in input order, and a null element contributes no records
     * instead of failing.
     */
    public ImmutableList<AccessRecord> parseAbstractPagesAccessRecords(List<Content> pagesContent, RequestData requestData) {
        return pagesContent.stream()
                .flatMap(pageContent -> parseAbstractPageAccessRecords(pageContent, requestData).stream())
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

    /**
     * The record is typed BLOG_POST only when the API type equals BLOG_POST; every other type
     * reaching here, including any other page-like type, is recorded as PAGE.
     */
    private ImmutableList<AccessRecord> parseAbstractPageAccessRecords(@Nullable Content pageContent, RequestData requestData) {
        ImmutableList<AccessRecord> result = ImmutableList.of();

        if (pageContent != null) {
            String contentDisplayName = getAbstractPageContentDisplayName(pageContent);
            result = ConfluenceRecordsParserUtils.parseAccessRecords(
                    requestData.getUserKey(),
                    requestData.getIpAddress(),
                    ContentType.BLOG_POST.equals(pageContent.getType()) ? ConfluenceContentType.BLOG_POST : ConfluenceContentType.PAGE,
                    pageContent.getId().asLong(),
                    contentDisplayName,
                    Action.VIEW);
        }

        return result;
    }

    /**
     * Accepts a mixed list: comments and page-like types produce records, while null entries and
     * any other content type produce none.
     */
    public ImmutableList<AccessRecord> parseContentAccessRecords(List<Content> contents, RequestData requestData) {
        return contents.stream()
                .flatMap(content -> parseContentAccessRecords(content, requestData).stream())
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

    private ImmutableList<AccessRecord> parseContentAccessRecords(@Nullable Content content, RequestData requestData) {
        ImmutableList<AccessRecord> result = ImmutableList.of();

        if (content != null) {
            ContentType contentType = content.getType();
            if (ContentType.COMMENT.equals(content.getType())) {
                // The comment's container is cast to Content, so its name uses the parent page's
                // title or the untitled fallback of getAbstractPageContentDisplayName.
                result = parseCommentAccessRecords(
                        getAbstractPageContentDisplayName((Content) content.getContainer()),
                        content,
                        requestData);
            } else if (ConfluenceContentUtils.ABSTRACT_PAGE_CONTENT_TYPES.contains(contentType)) {
                result = parseAbstractPageAccessRecords(content, requestData);
            }
        }

        return result;
    }

    /**
     * The parent title is looked up once for the whole batch before streaming, then unwrapped
     * through parseOptionalValue for each comment, so every record in the result shares that one
     * title.
     */
    public ImmutableList<AccessRecord> parseCommentsAccessRecords(long parentContentId, List<Content> commentsContent, RequestData requestData) {
        Optional<String> pageTitle = getTitleByContentId(parentContentId);

        return commentsContent.stream()
                .flatMap(commentContent -> parseCommentAccessRecords(
                        RecordParserUtils.parseOptionalValue("title", pageTitle),
                        commentContent,
                        requestData).stream()
                )
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

    /**
     * Lookups run page, then comment, then attachment. For a comment the value is its container's
     * display name, not the comment's own title. If commentManager returns an entity whose type is
     * not COMMENT, that entity is kept and its title returned without trying attachments.
     */
    private Optional<String> getTitleByContentId(long contentId) {
        ContentEntityObject contentEntityObject = pageManager.getById(contentId);

        if (contentEntityObject == null) {
            contentEntityObject = commentManager.getById(contentId);
            if (contentEntityObject != null && ContentTypeEnum.COMMENT.equals(contentEntityObject.getTypeEnum())) {
                return Optional.of(ConfluenceRecordsParserUtils.getAbstractPageContentDisplayName(
                        new ConfluenceContentEntity(((Comment) contentEntityObject).getContainer())));
            }
        }

        if (contentEntityObject == null) {
            contentEntityObject = attachmentManager.getAttachment(contentId);
        }

        // Content that is none of these, or a null title, becomes an empty Optional.
        return Optional.ofNullable(contentEntityObject != null ? contentEntityObject.getTitle() : null);
    }

    /**
     * The comment's creation time comes from the stored comment fetched by id, not from the API
     * Content. parseOptionalValue unwraps that lookup with a message naming the id. The time is
     * converted to a Joda DateTime from epoch milliseconds.
     */
    public ImmutableList<AccessRecord> parseCommentAccessRecords(String pageTitle, Content commentContent, RequestData requestData) {

        long contentId = commentContent.getId().asLong();
        Comment comment = RecordParserUtils.parseOptionalValue(
                String.format("Comment can't be found by id %s.", contentId),
                confluenceContentUtils.getComment(contentId));

        return ConfluenceRecordsParserUtils.parseAccessRecords(
                requestData.getUserKey(),
                requestData.getIpAddress(),
                CommonContentType.COMMENT,
                commentContent.getId().asLong(),
                RecordParserUtils.createCommentDisplayName(pageTitle, new DateTime(comment.getCreationDate().getTime())),
                Action.VIEW);
    }

    /**
     * The stored page is fetched only when the API title is null. The fallback name combines the
     * space key with the page's creation time as formatted by FormattingUtils.
     */
    @VisibleForTesting
    public String getAbstractPageContentDisplayName(Content pageContent) {
        String contentDisplayName = pageContent.getTitle();
        if (contentDisplayName == null) {
            long abstractPageId = pageContent.getId().asLong();
            AbstractPage abstractPage = RecordParserUtils.parseOptionalValue(
                    String.format("Neither page nor blog post can't be found by id %s.", abstractPageId),
                    confluenceContentUtils.getAbstractPageById(abstractPageId));
            contentDisplayName = RecordParserUtils.createContentDisplayNameWithAuxiliaryParam(
                    pageContent.getSpace().getKey(),
                    FormattingUtils.formatTime(new DateTime(abstractPage.getCreationDate().getTime())));
        }

        return contentDisplayName;
    }

    /**
     * Sets the current thread's authenticated Confluence user to the user with this key, so code
     * on the same thread that reads AuthenticatedUserThreadLocal afterwards sees that user.
     * Because the method is static, UserAccessor is resolved through ComponentLocator on every
     * call.
     */
    public static void addUserToThreadLocal(@Nullable UserKey userKey) {
        UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
        AuthenticatedUserThreadLocal.set(userAccessor.getUserByKey(userKey));
    }
}
