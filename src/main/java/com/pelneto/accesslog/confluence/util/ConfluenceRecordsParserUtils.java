/*
 * Turns Confluence content events into access log entries. Each single-content method returns an
 * immutable list with at most one AccessRecord, while parseViewPagesAccessRecords collects one
 * record per page. A record holds a time, the user key as a string, the IP address, a content
 * type, a string content id and a display name. parseContentAccessRecords picks the comment, page
 * or attachment path by content type, and every path ends in parseAccessRecords. Attachment ids
 * are composite strings joined with the delimiter. The instance methods first resolve the
 * attachment through the held AttachmentManager, which is the only instance state. The status
 * helpers turn request status strings into ContentStatus sets.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.MacroInstance;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.FormattingUtils;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.confluence.ConfluenceContentType;
import com.pelneto.accesslog.confluence.listener.event.ConfluenceContentEntity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Utility class for Confluence record parser.
 */
public class ConfluenceRecordsParserUtils {

    public static final String PARAM_ATTACHMENT_ID = "attachmentId";
    public static final String PARAM_COMMENT_ID = "commentId";
    public static final String URI_PARAM_CONTENT_ID = "contentId";
    public static final String URI_PARAM_CONTENT_TYPE = "contentType";
    public static final String PARAM_SPACE_KEY = "spaceKey";
    public static final String PARAM_POSTING_DAY = "postingDay";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_PAGE_ID = "pageId";
    public static final String PARAM_START = "start";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_PARENT_VERSION = "parentVersion";
    public static final String PARAM_DEPTH = "depth";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_SLIDE = "slide";
    public static final String PARAM_ATTACHMENT = "attachment";
    public static final String PARAM_ATTACHMENT_VERSION = "attachmentVer";
    /**
     * Joins the parts of composite content ids. For example, container 100, latest version id 200
     * and version 3 give "100|200|3".
     */
    public static final String CONTENT_ID_DELIMITER = "|";
    public static final String HEADER_REFERER = "referer";
    public static final String REQUEST_PARAMETER_READY = "ready";
    /**
     * Matches a referer header value that contains the Word preview action path anywhere in it,
     * because of the leading and trailing ".*".
     */
    public static final String REGEXP_REFERED_FROM_PREVIEW = ".*/pages/worddav/preview.action.*";
    public static final int DEFAULT_LIMIT = 25;
    /**
     * Wildcard status value. parseContentStatuses expands it or drops it and never passes it on to
     * ContentStatus.
     */
    private final static String STATUS_ANY = "any";

    /**
     * Used only by the instance methods, to resolve a page, file name and version into an
     * Attachment.
     */
    private final AttachmentManager attachmentManager;

    public ConfluenceRecordsParserUtils(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    /**
     * A null entity yields an empty list. Any other entity is wrapped in ConfluenceContentEntity
     * so that the dispatch below works on one type.
     */
    public static ImmutableList<AccessRecord> parseContentAccessRecords(UserKey userKey, String ipAddress,

                                                                        @Nullable ContentEntityObject contentEntityObject,
                                                                        Action action) {
        if (contentEntityObject == null) {
            return ImmutableList.of();
        }
        return parseContentAccessRecords(userKey, ipAddress, new ConfluenceContentEntity(contentEntityObject), action);
    }

    /**
     * Dispatches on content type: comments, the abstract-page types listed by
     * ConfluenceContentType, and attachments each get their own parser. A null type or any other
     * type produces an empty list, not an error.
     */
    public static ImmutableList<AccessRecord> parseContentAccessRecords(UserKey userKey, String ipAddress,
                                                                        ConfluenceContentEntity contentEntityObject, Action action) {
        ImmutableList<AccessRecord> result = ImmutableList.of();
        if (contentEntityObject.getContentType() == null) {
            return result;
        }
        ContentType contentType = contentEntityObject.getContentType();
        if (CommonContentType.COMMENT.equals(contentType)) {
            result = parseCommentAccessRecords(userKey, ipAddress, contentEntityObject, action);
        } else if (ConfluenceContentType.ACCESS_LOG_ABSTRACT_PAGE_CONTENT_TYPES
                .contains(contentType)) {
            result = parseAbstractPageAccessRecords(userKey, ipAddress,
                    contentEntityObject, action);
        } else if (CommonContentType.ATTACHMENT.equals(contentType)) {
            result = parseAttachmentAccessRecords(userKey, ipAddress, contentEntityObject, action);
        }
        return result;
    }

    /**
     * Parses trash, restore and delete actions of an attachment.
     */
    public static ImmutableList<AccessRecord> parseAttachmentTrashedOrRestroredOrDeletedAccessRecords(UserKey userKey,
                                                                                                      String ipAddress,
                                                                                                      ConfluenceContentEntity contentEntityObject, Action action) {
        // Builds the id without the version part, so the id ends in a bare delimiter, such as
        // "100|200|". A null entity gives an empty list.
        return contentEntityObject != null ? parseAccessRecords(userKey, ipAddress,
                CommonContentType.ATTACHMENT, parseAttachmentContentId(
                        contentEntityObject, false),
                contentEntityObject.getTitle(), action) :
                ImmutableList.of();
    }

    /**
     * Each page is parsed as a VIEW, and the per-page lists are flattened into one immutable list.
     * An empty input list gives an empty result. Each record takes its own DateTime.now(), so
     * timestamps can differ slightly within one call.
     */
    public static ImmutableList<AccessRecord> parseViewPagesAccessRecords(UserKey userKey, String ipAddress,
                                                                          List<? extends AbstractPage> abstractPages) {
        return abstractPages
                .stream().flatMap(page -> parseAbstractPageAccessRecords(
                        userKey, ipAddress, new ConfluenceContentEntity(page),
                        Action.VIEW).stream())
                .collect(Collectors.collectingAndThen(Collectors.toList(),
                        ImmutableList::copyOf));
    }

    /**
     * The display name is the page title or, when the title is null, a fallback built from the
     * space key and creation time. A null page gives an empty list.
     */
    public static ImmutableList<AccessRecord> parseAbstractPageAccessRecords(UserKey userKey, String ipAddress,
                                                                             ConfluenceContentEntity page, Action action) {
        ImmutableList<AccessRecord> result = ImmutableList.of();
        if (page != null) {
            final String contentDisplayName = getAbstractPageContentDisplayName(page);
            result = parseAccessRecords(userKey, ipAddress, page.getContentType(),
                    page.getId(), contentDisplayName, action);
        }
        return result;
    }

    /**
     * Unlike the trash/restore/delete path, this id includes the attachment version as its third
     * part.
     */
    private static ImmutableList<AccessRecord> parseAttachmentAccessRecords(UserKey userKey,
                                                                            String ipAddress, ConfluenceContentEntity attachment, Action action) {
        return parseAccessRecords(userKey, ipAddress, CommonContentType.ATTACHMENT,
                parseAttachmentContentId(attachment), attachment.getTitle(), action);
    }

    private static ImmutableList<AccessRecord> parseCommentAccessRecords(UserKey userKey, String ipAddress,

                                                                         ConfluenceContentEntity comment, Action action) {
        ImmutableList<AccessRecord> result = ImmutableList.of();
        if (comment != null) {
            // The comment id is used as is, while the display name combines the page-style name
            // with the creation date.
            result = parseAccessRecords(userKey, ipAddress, CommonContentType.COMMENT, comment.getId(),
                    createCommentDisplayName(comment), action);
        }
        return result;
    }

    /**
     * Shortcut for parseAttachmentRecords with the VIEW action.
     */
    public ImmutableList<AccessRecord> parseViewAttachmentRecords(UserKey userKey,
                                                                  String ipAddress, @Nullable AbstractPage page, @Nullable String attachmentFilename,
                                                                  int version) {
        return parseAttachmentRecords(userKey, ipAddress, page, attachmentFilename, version, Action.VIEW);
    }

    public ImmutableList<AccessRecord> parseAttachmentRecords(UserKey userKey,
                                                              String ipAddress, @Nullable AbstractPage page, @Nullable String attachmentFilename,
                                                              int version, Action action) {
        ImmutableList<AccessRecord> result = ImmutableList.of();
        // The manager can return null when the page, file name or version do not resolve to an
        // attachment. In that case the method returns an empty list.
        Attachment attachment = attachmentManager
                .getAttachment(page, attachmentFilename, version);
        if (attachment != null) {
            result = parseAccessRecords(userKey, ipAddress, CommonContentType.ATTACHMENT,
                    parseAttachmentContentId(
                            new ConfluenceContentEntity(attachment)),
                    attachment.getTitle(), action);
        }
        return result;
    }

    public ImmutableList<AccessRecord> parseDownloadAttachmentSlideRecords(UserKey userKey,
                                                                           String ipAddress, @Nullable AbstractPage page,
                                                                           @Nullable String attachmentFilename, int version, int slide) {
        ImmutableList<AccessRecord> result = ImmutableList.of();
        Attachment attachment = attachmentManager
                .getAttachment(page, attachmentFilename, version);
        if (attachment != null) {
            // The slide number becomes a fourth id part. For example, "100|200|3" with slide 5
            // gives "100|200|3|5". The action is always DOWNLOAD, whatever the caller is doing.
            result = parseAccessRecords(userKey, ipAddress, CommonContentType.ATTACHMENT,
                    String.join(CONTENT_ID_DELIMITER,
                            parseAttachmentContentId(
                                    new ConfluenceContentEntity(attachment)),
                            String.valueOf(slide)),
                    attachment.getTitle(), Action.DOWNLOAD);
        }
        return result;
    }

    /**
     * @param attachment Attachment for parsing access records.
     * @return String - Content id to access log records.
     */
    public static String parseAttachmentContentId(ConfluenceContentEntity attachment) {
        return parseAttachmentContentId(attachment, true);
    }

    /**
     * Builds the attachment content id from the container id, the latest version id and,
     * if needed, the attachment version.
     *
     * @param attachment Attachment for parsing access records.
     * @param isAttachmentVersionNeeded If true, the attachment version is appended; otherwise an empty part is used.
     * @return Content id to access log records.
     */
    private static String parseAttachmentContentId(ConfluenceContentEntity attachment,
                                                   boolean isAttachmentVersionNeeded) {
        final String attachmentVersion = isAttachmentVersionNeeded ?
                String.valueOf(attachment.getVersion()) : "";
        // An empty version string still adds a delimiter. For example, container 100 and latest
        // version id 200 give "100|200|3" with the version and "100|200|" without it.
        return String.join(CONTENT_ID_DELIMITER, attachment.getContainerIdAsString(),
                attachment.getLatestVersionIdAsString(), attachmentVersion);
    }

    public static ImmutableList<AccessRecord> parseViewMacroRecords(UserKey userKey, String ipAddress,
                                                                    @Nullable ContentEntityObject contentEntityObject,
                                                                    String macroId, MacroInstance macro) {
        // The id joins the content entity id and the macro id. For example, entity 55 and macro
        // "a1-b2" give "55|a1-b2". The display name is the macro's name. A null entity gives an
        // empty list.
        return contentEntityObject != null ? parseAccessRecords(userKey, ipAddress,
                ConfluenceContentType.MACRO,
                String.join(CONTENT_ID_DELIMITER, String.valueOf(
                        contentEntityObject.getId()), macroId), macro.getName(), Action.VIEW)
                : ImmutableList.of();
    }

    public static ImmutableList<AccessRecord> parseAccessRecords(UserKey userKey, String ipAddress,
                                                                 ContentType contentType, Long contentId,
                                                                 String contentDisplayName,
                                                                 Action action) {
        // String.valueOf(Object) turns a null contentId into the text "null" instead of throwing.
        return parseAccessRecords(userKey, ipAddress, contentType, String.valueOf(contentId),
                contentDisplayName, action);
    }

    public static ImmutableList<AccessRecord> parseAccessRecords(long timestamp, UserKey userKey, String ipAddress,
                                                                 ContentType contentType, String contentId,
                                                                 String contentDisplayName,
                                                                 Action action) {
        // The timestamp is taken as epoch milliseconds by Joda's DateTime(long). Use this overload
        // when the event time is known, rather than the current time.
        return ImmutableList.of(AccessRecord.create(new DateTime(timestamp), UserUtils.getUserKeyStr(userKey),
                ipAddress, contentType, contentId, contentDisplayName, action));
    }

    public static ImmutableList<AccessRecord> parseAccessRecords(UserKey userKey, String ipAddress,
                                                                 ContentType contentType, String contentId,
                                                                 String contentDisplayName,
                                                                 Action action) {
        // Stamps the record with the current time at the moment of parsing.
        return ImmutableList.of(AccessRecord.create(DateTime.now(),
                UserUtils.getUserKeyStr(userKey),
                ipAddress, contentType, contentId, contentDisplayName, action));
    }

    public static ImmutableSet<ContentStatus> parseContentStatusesContentById(List<String> statuses,
                                                                              int version) {
        // Copies the input so that the caller's list is never changed. A nonzero version adds
        // historical and current. For example, ["draft"] with version 3 becomes draft, historical
        // and current, and duplicates later collapse in the set.
        List<String> result = new ArrayList<>(statuses);
        if (version != 0) {
            result.add(ContentStatus.HISTORICAL.getValue());
            result.add(ContentStatus.CURRENT.getValue());
        }
        return parseContentStatuses(result);
    }

    public static ImmutableSet<ContentStatus> parseContentStatuses(List<String> statuses) {
        List<String> result = new ArrayList<>(statuses);
        // The check runs on the original list, while edits go to the copy. ["any"] alone expands
        // to current, trashed and draft. ["any", "historical"] drops "any" and keeps only
        // historical. An empty list becomes current.
        if (statuses.contains(STATUS_ANY)) {
            if (result.size() == 1) {
                result.add(ContentStatus.CURRENT.getValue());
                result.add(ContentStatus.TRASHED.getValue());
                result.add(ContentStatus.DRAFT.getValue());
            }
            result.remove(STATUS_ANY);
        } else if (statuses.isEmpty()) {
            result.add(ContentStatus.CURRENT.getValue());
        }
        // Each remaining string is mapped with ContentStatus.valueOf, and collecting into a set
        // removes repeated statuses.
        return result.stream()
                .map(ContentStatus::valueOf)
                .collect(Collectors.collectingAndThen(Collectors.toSet(),
                        ImmutableSet::copyOf));
    }

    /**
     * Returns "unknown" for a null entity. When the title is null, the name is built from the
     * space key and the formatted creation date, so untitled content still gets a readable name.
     */
    @VisibleForTesting
    public static String getAbstractPageContentDisplayName(
            @Nullable ConfluenceContentEntity contentEntityObject) {
        if (contentEntityObject == null) {
            return "unknown";
        }
        String contentDisplayName = contentEntityObject.getTitle();
        if (contentDisplayName == null) {
            contentDisplayName = RecordParserUtils.createContentDisplayNameWithAuxiliaryParam(
                    contentEntityObject.getSpaceKey(),
                    FormattingUtils.formatTime(new DateTime(contentEntityObject.getCreationDate())));
        }
        return contentDisplayName;
    }

    private static String createCommentDisplayName(ConfluenceContentEntity comment) {
        // Builds the comment's name from the same title-or-fallback rule as pages, plus its
        // creation time.
        return RecordParserUtils.createCommentDisplayName(getAbstractPageContentDisplayName(comment),
                new DateTime(comment.getCreationDate()));
    }
}
