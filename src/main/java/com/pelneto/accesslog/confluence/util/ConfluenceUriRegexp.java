/*
 * Holds Confluence request paths as string constants, most of them regular expressions with named
 * groups, for the access record parser to match against request URIs. Larger patterns are built by
 * concatenating shared fragments, such as the REST content base with its contentId group and the
 * VERSION_REGEXP alternative. The nested class groups the patterns that the record parser uses.
 * Neither class can be instantiated.
 */
package com.pelneto.accesslog.confluence.util;

/**
 * This class contains Confluence servlet URI regular expressions.
 */
public final class ConfluenceUriRegexp {

    public static final String VIEW_PAGE_URI = "/pages/viewpage.action";
    public static final String EXPORT_WORD_PAGE_URI = "/exportword";

    private static final String VIEW_PAGE_STORAGE_URI = "/plugins/viewstorage/viewpagestorage.action";
    public static final String EXPORT_PDF_PAGE_URI = "/spaces/flyingpdf/pdfpageexport.action";

    /**
     * The named group contentId captures the numeric id that follows /rest/api/content/, and the
     * patterns below extend it.
     */
    private static final String REGEXP_REST_CONTENT_BASE_URI = "/rest/api/content/(?<contentId>\\d+)";

    /**
     * Base for the child-content endpoints. A suffix such as "page/?" or "comment/?" is appended
     * to it.
     */
    private static final String REGEXP_REST_CHILD_CONTENT_BASE_URI =
            REGEXP_REST_CONTENT_BASE_URI + "/child/";

    private ConfluenceUriRegexp() {
    }

    /**
     * This class contains Confluence servlet URI regular expressions for AccessRecordParser.
     */
    public static final class RecordParserUriRegexp {

        /**
         * Matches a dotted version number such as "1.0" or the literal "latest". It adds an
         * unnamed group wherever it is used.
         */
        private final static String VERSION_REGEXP = "([0-9.]+|latest)";

        /* Attachment download uri - example /download/attachments/15204673/pluginLoad-0.0.1-SNAPSHOT.jar */
        public static final String REGEXP_ATTACHMENT_DOWNLOAD_URI = "/download/attachments/(?<pageId>\\d+)/(?<attachmentFilename>.+)";

        /**
         * Captures the id and version path segments as named groups. The trailing slash is
         * optional.
         */
        public static final String REGEXP_DOCUMENT_CONVERSION_URI =
                "/rest/documentConversion/" + VERSION_REGEXP +
                        "/conversion/convert/(?<id>\\d+)/(?<version>\\d+)/?";

        /* View of preview of a WORD document URI. Example http://localhost:8090/pages/worddav/preview.action?fileName=Release+Notes.doc&pageId=15204380*/
        public static final String REGEXP_WORD_DAV_PREVIEW_URI = "/pages/worddav/preview.action";
        public static final String VIEW_ATTACHMENT_SLIDE_URI = "/plugins/servlet/pptslide";
        public static final String REGEXP_ATTACHMENTS_DOWNLOAD_URI = "/pages/downloadallattachments.action";

        /**
         * An alternation group that matches any one of the storage view, Word export and PDF
         * export paths.
         */
        public static final String VIEW_EXPORT_PAGE_URI_REGEXP = "(" + VIEW_PAGE_STORAGE_URI
                + "|" + EXPORT_WORD_PAGE_URI
                + "|" + EXPORT_PDF_PAGE_URI + ")";

        public static final String VIEW_PAGE_SOURCE_URI_REGEXP = "/plugins/viewsource/viewpagesrc.action";

        /**
         * A trailing "/?" lets the pattern match with or without a final slash.
         */
        public static final String REGEXP_REST_CONTENT_VIEW_URI = REGEXP_REST_CONTENT_BASE_URI + "/?";

        //View macro uri
        public static final String REGEXP_REST_MACRO_BODY_VIEW_URI = REGEXP_REST_CONTENT_BASE_URI +
                "/history/(?<version>\\d+)/macro/(hash|id)/(?<macroId>[A-Za-z0-9-]+)/?";

        public static final String REGEXP_REST_CONTENT_URI = "/rest/api/content/?";
        public static final String REGEXP_REST_CHILD_PAGES_OF_CONTENT_URI =
                REGEXP_REST_CHILD_CONTENT_BASE_URI + "page/?";

        private final static String REGEXP_REST_INLINE_COMMENTS_BASE_URI = "/rest/inlinecomments/" + VERSION_REGEXP +
                "/comments";

        /**
         * Matches a single inline comment by numeric id without capturing the id.
         */
        public final static String REGEXP_REST_INLINE_COMMENT_URI = REGEXP_REST_INLINE_COMMENTS_BASE_URI + "/\\d+/?";

        /**
         * Captures commentId, and anything may follow "/resolve/".
         */
        public final static String REGEXP_REST_RESOLVE_UNRESOLVE_INLINE_COMMENT_URI = REGEXP_REST_INLINE_COMMENTS_BASE_URI
                + "/(?<commentId>\\d+)/resolve/.*";
        public final static String REGEXP_REST_INLINE_COMMENTS_URI = REGEXP_REST_INLINE_COMMENTS_BASE_URI + "/?";
        public final static String REGEXP_REST_INLINE_COMMENT_REPLES_URI = REGEXP_REST_INLINE_COMMENTS_BASE_URI + "/\\d+/replies/?";

        public final static String REGEXP_REST_COMMENTS_OF_CONTENT_URI =
                REGEXP_REST_CHILD_CONTENT_BASE_URI + "comment/?";

        public final static String REGEXP_REST_DESCENDANT_COMMENTS_OF_CONTENT_URI =
                REGEXP_REST_CONTENT_BASE_URI + "/descendant/comment/?";

        public final static String REGEXP_REST_SEARCH_URI = "/rest/api/content/search/?";

        /**
         * contentType is optional. For example, /rest/api/space/DEV/content/page gives spaceKey
         * "DEV" and contentType "page", while /rest/api/space/DEV/content leaves contentType
         * unmatched.
         */
        public static final String REGEXP_CONTENT_OF_SPACE_REST_URI =
                "/rest/api/space/(?<spaceKey>[A-Za-z0-9]+)/content(/(?<contentType>[a-z]+))?/?";

        /**
         * The same shape as REGEXP_REST_INLINE_COMMENT_REPLES_URI, but the id is captured as
         * containerId.
         */
        public final static String REGEXP_REST_COMMENT_REPLIES_URI =
                REGEXP_REST_INLINE_COMMENTS_BASE_URI + "/(?<containerId>\\d+)/replies/?";

        private final static String REGEXP_REST_ATTACHMENT_COMMENTS_BASE_URI =
                "/rest/files/" + VERSION_REGEXP + "/files/(?<attachmentId>\\d+)/comments";

        /**
         * The comment id part is optional, so the pattern matches both the comment list and a
         * single comment. For example, /rest/files/1.0/files/42/comments/7 gives attachmentId 42
         * and commentId 7.
         */
        private final static String REGEXP_REST_ATTACHMENT_COMMENT_OR_COMMENTS_URI =
                "/rest/files/" + VERSION_REGEXP + "/files/(?<attachmentId>\\d+)/comments/?" +
                        "((?<commentId>\\d+)/?)?";

        /* comments of an attachment */
        public final static String REGEXP_REST_ATTACHMENT_COMMENTS_URI =
                "/rest/files/" + VERSION_REGEXP + "/files/(?<attachmentId>\\d+)/comments/?";

        /* a single comment of an attachment */
        public final static String REGEXP_REST_ATTACHMENT_COMMENT_URI =
                "/rest/files/" + VERSION_REGEXP +
                        "/files/(?<attachmentId>\\d+)/" + "comments/(?<commentId>\\d+)/?";

        /**
         * Combines three patterns in one alternation. Their named groups (containerId,
         * attachmentId, commentId) are all different, so Java's regex compiler accepts the shared
         * group.
         */
        public final static String REGEXP_REST_INLINE_COMMENTS_ALL_URI =
                "(" + String.join("|",
                REGEXP_REST_INLINE_COMMENTS_URI,
                REGEXP_REST_COMMENT_REPLIES_URI, REGEXP_REST_ATTACHMENT_COMMENT_OR_COMMENTS_URI) + ")";

        public static final String REGEXP_LOGIN_AUTHENTICATE_ACTION_URI = "/doauthenticate.action";
        /**
         * The optional "ajax/" prefix lets both the plain and AJAX forms of the
         * drop-authentication path match.
         */
        public static final String REGEXP_DROP_ADMIN_ACCESS_ACTION_URI = "/(ajax/)?dropauthentication.action";

        private static final String SPACE_EXPORT_IN_HTML_XML_URI = "/spaces/doexportspace.action";
        private static final String SPACE_EXPORT_IN_PDF = "/spaces/flyingpdf/doflyingpdf.action";
        /**
         * Matches either the HTML/XML space export path or the PDF space export path.
         */
        public static final String REGEXP_SPACE_EXPORT = "("
                + SPACE_EXPORT_IN_HTML_XML_URI + "|"
                + SPACE_EXPORT_IN_PDF
                + ")";

        private RecordParserUriRegexp() {
        }
    }
}
