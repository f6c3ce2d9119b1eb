/*
 * Builds one pipe-separated string per access record from its formatted time, IP address,
 * content-type label, content display name and action label, with the last three lowercased. The
 * two labels come from the injected ActionAndContentTypeToUiNameUtils.
 */
package com.pelneto.accesslog.common.util;

import com.pelneto.accesslog.common.AccessRecord;

public class SearchableStringUtils {

    private final ActionAndContentTypeToUiNameUtils actionAndContentTypeToUiNameUtils;

    public SearchableStringUtils(final ActionAndContentTypeToUiNameUtils actionAndContentTypeToUiNameUtils) {
        this.actionAndContentTypeToUiNameUtils = actionAndContentTypeToUiNameUtils;
    }

    public static final String SEARCHABLE_STRING_SEPARATOR = "|";

    public String createSearchableString(final AccessRecord accessRecord) {
        String ipAddress = accessRecord.getIpAddress();
        // A missing address becomes "-", because StringBuilder would otherwise append the word
        // "null".
        if (ipAddress == null) {
            ipAddress = "-";
        }
        // The field order is time|ip|type|name|action. The lowercasing uses the default locale,
        // and a null display name would throw here.
        return new StringBuilder()
            .append(FormattingUtils.formatTime(accessRecord.getTime())).append(SEARCHABLE_STRING_SEPARATOR)
            .append(ipAddress).append(SEARCHABLE_STRING_SEPARATOR)
            .append(actionAndContentTypeToUiNameUtils.getContentTypeUiText(accessRecord.getContentType()).toLowerCase()).append(SEARCHABLE_STRING_SEPARATOR)
            .append(accessRecord.getContentDisplayName().toLowerCase()).append(SEARCHABLE_STRING_SEPARATOR)
            .append(actionAndContentTypeToUiNameUtils.getActionUiText(accessRecord.getAction()).toLowerCase())
            .toString();
    }
}
