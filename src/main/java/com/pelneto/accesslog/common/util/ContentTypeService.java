/*
 * Supplies the known content types and builds view URIs for content; createContentType maps a name
 * to one of getContentTypes() by case-insensitive comparison.
 */
package com.pelneto.accesslog.common.util;

import com.pelneto.accesslog.common.ContentType;

import java.util.Optional;
import java.util.Set;

public interface ContentTypeService {

    /**
     * Returns the first match in the set's iteration order, or empty if nothing matches; a null
     * name matches nothing, because equalsIgnoreCase returns false for null.
     */
    default Optional<ContentType> createContentType(String contentTypeName) {
        for (ContentType contentType : getContentTypes()) {
            if (contentType.getName().equalsIgnoreCase(contentTypeName)) {
                return Optional.of(contentType);
            }
        }
        return Optional.empty();
    }

    Set<ContentType> getContentTypes();

    Set<ContentType> getAllContentTypesForUi();

    String createContentIdViewUri(ContentType contentType, String contentId, String contentTitle);
}
