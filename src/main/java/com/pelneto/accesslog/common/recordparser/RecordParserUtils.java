/*
 * Holds the constants and static helpers that record parsers share. These are field keys,
 * placeholders for unknown users, IPs and values, error-log patterns, and builders for content
 * display names of the form "key (extra)". The class cannot be instantiated.
 */
package com.pelneto.accesslog.common.recordparser;

import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.FormattingUtils;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.joda.time.DateTime;

public class RecordParserUtils {
    public static final String XAUSERNAME_RESPONSE_HEADER_NAME = "X-AUSERNAME";
    public static final String OS_USERNAME_REQUEST_PARAM_NAME = "os_username";
    private static final String CONFLUENCE_DO_AUTHENTICATE_ACTION_URL = "/doauthenticate.action";
    /**
     * This value is written as a regular expression, so the optional "(ajax/)?" group lets it
     * match both /dropauthentication.action and /ajax/dropauthentication.action when it is used as
     * a pattern.
     */
    private static final String CONFLUENCE_DROP_ADMIN_ACCESS_ACTION_URL = "/(ajax/)?dropauthentication.action";
    public static final ImmutableList<String> CONFLUENCE_XAUSERNAME_HEADER_NEEDED_IN_PARSER_URLS =
            ImmutableList.of(CONFLUENCE_DO_AUTHENTICATE_ACTION_URL, CONFLUENCE_DROP_ADMIN_ACCESS_ACTION_URL);
    private static final FormattingLogger log = FormattingLogger.getLogger(RecordParserUtils.class);
    public static final String CONTENT_TYPE = "contentType";
    public static final String CONTENT_ID = "contentId";
    public static final String NEW_CONTENT_DISPLAY_NAME = "contentDisplayName";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String ERROR_NULL_FIELD_VALUE_PATTERN = "%s is null";
    public static final String ERROR_NO_HANDLER_FOUND_PATTERN = "No handler for field: %s, value: %s found.";
    public static final String UNKNOWN_IP_ADDRESS = "-";
    /**
     * UNKNOWN_VALUE and UNKNOWN_USER share the same bracketed text, while UNKNOWN has no brackets,
     * so they are not interchangeable in output.
     */
    public static final String UNKNOWN_VALUE = "<unknown>";
    public static final String UNKNOWN_USER = "<unknown>";
    public static final String UNKNOWN = "unknown";
    public static final String FOCUSED_COMMENT_ID = "focusedCommentId";

    /**
     * Returns the wrapped value. When the Optional is empty it logs "<fieldName> is null" at error
     * level and returns null, so callers must handle a null result.
     */
    public static <T> T parseOptionalValue(String fieldName, Optional<T> optionalValue) {
        if (optionalValue.isPresent()) {
            return optionalValue.get();
        } else {
            log.error(ERROR_NULL_FIELD_VALUE_PATTERN, fieldName);
            return null;
        }
    }

    /**
     * Formats the comment's creation time with FormattingUtils and appends it to the key in
     * parentheses.
     */
    public static String createCommentDisplayName(String contentKey, DateTime commentCreatedTime) {
        return createContentDisplayNameWithAuxiliaryParam(contentKey, FormattingUtils.formatTime(commentCreatedTime));
    }

    public static String createContentDisplayNameWithAuxiliaryParam(String contentKey,
                                                                    String auxiliaryParam) {
        // String.valueOf turns a null key into "null" instead of throwing, but auxiliaryParam must
        // be non-null because concat rejects null. For example, ("PAGE-1", "v2") gives "PAGE-1
        // (v2)".
        return String.valueOf(contentKey).concat(" (").concat(auxiliaryParam).concat(")");
    }

    private RecordParserUtils() {
    }
}
