/*
 * Builds the relative view URI shown for a logged access record from its content type, raw content
 * id string and display name. createContentIdViewUri dispatches on the type: user events use the
 * display name, while pages, spaces, comments and macros look up live entities through the
 * injected managers. Attachment ids are composite strings that are parsed by a regular expression.
 * When the entity is gone, the URI is assembled from the logged values instead. Types with no
 * handler are logged as errors and yield null.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.util.ContentTypeService;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.NumberUtils;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.confluence.ConfluenceContentType;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import static com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils.CONTENT_ID_DELIMITER;
import static com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils.PARAM_ATTACHMENT;
import static com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils.PARAM_ATTACHMENT_VERSION;
import static com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils.PARAM_PAGE_ID;
import static com.pelneto.accesslog.confluence.util.ConfluenceRecordsParserUtils.PARAM_SLIDE;

public class ConfluenceContentTypeService implements ContentTypeService {

    private static final String DOWNLOAD_ATTACHMENT_URI_PART = "/download/attachments/";
    private static final String DISPLAY_URI_PART = "/display/";
    private static final String USER_DETAIL_URI = DISPLAY_URI_PART + "~";

    /**
     * Composite attachment id: pageId|attachmentId|, an optional version, then optional |slide.
     * For example "12|34|2|5" gives page 12, attachment 34, version 2 and slide 5; "12|34|" has no
     * version and no slide; "12|34||5" gives slide 5 with no version.
     */
    private static final String REGEXP_ATTACHMENT_CONTENT_ID = "(?<" + PARAM_PAGE_ID + ">\\d+)\\|" +
            "(?<" + PARAM_ATTACHMENT + ">\\d+)\\|" +
            "(?<" + PARAM_ATTACHMENT_VERSION + ">\\d+)?" +
            "(" +
            "\\|" +
            "(?<" + PARAM_SLIDE + ">\\d+)" +
            ")?";

    private static final FormattingLogger log = FormattingLogger.getLogger(ConfluenceContentTypeService.class);

    private final AttachmentManager attachmentManager;
    private final CommentManager commentManager;
    private final SpaceManager spaceManager;

    public ConfluenceContentTypeService(AttachmentManager attachmentManager,
                                        CommentManager commentManager,
                                        SpaceManager spaceManager) {
        this.attachmentManager = attachmentManager;
        this.commentManager = commentManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public String createContentIdViewUri(ContentType contentType, String contentIdStr, String contentDisplayName) {
        String result = null;

        // User events are handled before the id is parsed, since only the display name is used for
        // them.
        if (CommonContentType.USER_EVENT.equals(contentType)) {
            return getUserDetailUri(contentDisplayName);
        }

        // tryParse gives null for a non-numeric id, such as a composite "12|34|2" attachment id;
        // the attachment and macro handlers therefore receive the raw string instead.
        Long contentId = Longs.tryParse(contentIdStr);

        if (contentType instanceof ConfluenceContentType) {
            switch ((ConfluenceContentType) contentType) {
                case PAGE:
                case BLOG_POST:
                    result = getPageUri(contentId);
                    break;

                case SPACE:
                    result = getSpaceUri(contentDisplayName, contentId);
                    break;

                case MACRO:
                    result = getMacroUri(contentIdStr);
                    break;

                default:
                    log.error("No handler for field: %s, value: %s found.", "contentType", contentType);
            }
        } else {
            // Any ContentType that is not a ConfluenceContentType is cast to CommonContentType
            // here.
            switch((CommonContentType) contentType) {
                case ATTACHMENT:
                    result = getAttachmentUri(contentIdStr, contentDisplayName);
                    break;

                case COMMENT:
                    result = getCommentUri(contentId);
                    break;

                case ACCESS_LOG_PLUGIN_EVENT:
                    result = "/plugins/servlet/accesslog/view";
                    break;

                default:
                    log.error("No handler for field: %s, value: %s found.", "contentType", contentType);
            }
        }

        return result;
    }

    /**
     * For example, a display name of "user1" gives "/display/~user1".
     */
    private static String getUserDetailUri(String contentDisplayName) {
        return USER_DETAIL_URI + contentDisplayName;
    }

    private static String getPageUri(long pageId) {
        return "/pages/viewpage.action?pageId=" + pageId;
    }

    /**
     * A null id or a missing comment yields "/display/" followed by UNKNOWN/UNKNOWN. A comment
     * with no container falls back to its latest version's container path, if that has one.
     * Otherwise the comment's own URL path is used.
     */
    private String getCommentUri(@Nullable Long commentId) {

        Comment comment = commentId != null ? commentManager.getComment(commentId) : null;
        ContentEntityObject container = comment != null ? comment.getContainer() : null;

        if (comment == null) {
            return DISPLAY_URI_PART.concat(String.join("/", RecordParserUtils.UNKNOWN, RecordParserUtils.UNKNOWN));
        } else if (container == null) {
            Comment commentLatestVersion = (Comment) comment.getLatestVersion();
            ContentEntityObject commentLastVersionContainer = commentLatestVersion.getContainer();

            if (commentLastVersionContainer != null) {
                return commentLastVersionContainer.getUrlPath();
            }
        }

        return comment.getUrlPath();
    }

    /**
     * A live space gives its own URL path. Otherwise the logged display name is appended to
     * "/display/".
     */
    private String getSpaceUri(@Nullable String contentDisplayName, @Nullable Long spaceId) {
        Space space = spaceId != null ? spaceManager.getSpace(spaceId) : null;
        return space != null ? space.getUrlPath() : DISPLAY_URI_PART.concat(contentDisplayName);
    }

    private String getAttachmentUri(String contentIdStr, String contentDisplayName) {
        Long pageId = null;
        Long attachmentId = null;
        Integer attachmentVersion = null;
        Integer slide = null;

        // find() accepts a match anywhere in the string. With no match, all four values stay null,
        // so attachment is null and the logged-value fallback is used with an "unknown" page.
        Matcher matcher = Pattern.compile(REGEXP_ATTACHMENT_CONTENT_ID).matcher(contentIdStr);
        if (matcher.find()) {
            pageId = Longs.tryParse(matcher.group(PARAM_PAGE_ID));
            attachmentId = Longs.tryParse(matcher.group(PARAM_ATTACHMENT));
            attachmentVersion = NumberUtils.parseInt(matcher.group(PARAM_ATTACHMENT_VERSION));
            slide = NumberUtils.parseInt(matcher.group(PARAM_SLIDE));
        }

        Attachment attachment = attachmentId != null ? attachmentManager.getAttachment(attachmentId) : null;

        // With a logged version, the attachment is re-fetched at that exact version by container
        // and filename. A version that no longer exists makes it null and leads to the fallback
        // URI.
        if ((attachment != null) && (attachmentVersion != null)) {
            attachment = attachmentManager.getAttachment(attachment.getContainer(), attachment.getFileName(), attachmentVersion);
        }

        String result;
        if (attachment == null) {
            result = createContentViewUriForDeletedAttachmentOrSlide(pageId, contentDisplayName, attachmentVersion, slide);
        } else if (slide != null) {
            result = createUriForSlide(attachment, slide);
        } else {
            result = attachment.getDownloadPath();
            // Without a logged version, anything after the first '?' is dropped, so the URI points
            // at the attachment's current download path with no query string.
            if (attachmentVersion == null) {
                result = result.split("\\?")[0];
            }
        }

        return result;
    }

    /**
     * Builds the URI from logged values alone, using the display name as the filename. The
     * filename is URL-encoded here and in slide URIs. A page id that was not logged gives
     * "unknown" in its place, as for comments.
     */
    private String createContentViewUriForDeletedAttachmentOrSlide(@Nullable Long pageId, String filename, @Nullable Integer version,
                                                                   @Nullable Integer slide) {
        String result;
        // For example, page 12, filename "a.pdf" and version 2 give "/download/attachments/12/"
        // plus the encoded name, then "?version=2".
        if (slide == null) {
            result = DOWNLOAD_ATTACHMENT_URI_PART
                    .concat(pageId != null ? String.valueOf(pageId) : "unknown")
                    .concat("/")
                    .concat(RequestUtils.encode(filename));

            if (version != null) {
                result = result.concat("?version=").concat(String.valueOf(version));
            }
        } else {
            result = createUriForSlide(filename, pageId, version, slide);
        }

        return result;
    }

    /**
     * The version comes from the live attachment, so a slide URI built here always carries
     * attachmentVer.
     */
    private static String createUriForSlide(Attachment attachment, int slide){
        return createUriForSlide(attachment.getFileName(), attachment.getContainer().getId(), attachment.getVersion(), slide);
    }

    /**
     * Query parameters are written in the order attachment, pageId, slide, attachmentVer.
     * Without a version, attachmentVer is left out, as version is in download URIs.
     */
    private static String createUriForSlide(String attachmentFilename, long pageId, @Nullable Integer attachmentVersion, int slide){
        // URLEncoder applies form encoding in UTF-8, so for example a space in the filename
        // becomes '+'.
        return "/plugins/servlet/pptslide".concat("?").concat(PARAM_ATTACHMENT).concat("=").concat(URLEncoder.encode(attachmentFilename, StandardCharsets.UTF_8))
                .concat("&").concat(PARAM_PAGE_ID).concat("=").concat(String.valueOf(pageId))
                .concat("&").concat(PARAM_SLIDE).concat("=").concat(String.valueOf(slide))
                .concat(attachmentVersion != null ? "&".concat(PARAM_ATTACHMENT_VERSION).concat("=").concat(String.valueOf(attachmentVersion)) : "");
    }

    private String getMacroUri(String contentIdStr) {
        String result = null;

        // The delimiter is prefixed with a backslash so split treats it as a literal rather than a
        // regex metacharacter. Only the first segment, the owning content id, is used.
        String[] contentIdValues = contentIdStr != null ? contentIdStr.split("\\".concat(CONTENT_ID_DELIMITER)) : null;
        String contentId = contentIdValues != null ? contentIdValues[0] : null;
        // Long.valueOf throws NumberFormatException when the first segment is not numeric.
        Long contentIdLong = contentId != null ? Long.valueOf(contentId) : null;
        Comment comment = contentId != null ? commentManager.getComment(contentIdLong) : null;

        // Macros inside comments link to the comment view; in every other case the id is treated
        // as a page id.
        if (comment != null) {
            result = getCommentUri(contentIdLong);
        } else {
            result = getPageUri(contentIdLong);
        }

        return result;
    }

    /**
     * Returns a new mutable HashSet on each call, holding the union of both enums' values.
     */
    @Override
    public Set<ContentType> getContentTypes() {
        Set<ContentType> contentTypes = Sets.newHashSet(ConfluenceContentType.values());
        contentTypes.addAll(Arrays.asList(CommonContentType.values()));
        return contentTypes;
    }

    @Override
    public Set<ContentType> getAllContentTypesForUi() {
        return getContentTypes();
    }
}
