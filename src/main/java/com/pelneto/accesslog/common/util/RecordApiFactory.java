/*
 * Converts a stored access-record entity into its REST representation, or into an empty Optional
 * when the content type is unknown. It resolves the content type by name through
 * ContentTypeService and the user key to a username through UserManager. The action and content
 * type become display text through ActionAndContentTypeToUiNameUtils, and the timestamp is
 * formatted with FormattingUtils.
 */
package com.pelneto.accesslog.common.util;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.ao.AccessRecordEntity;
import com.pelneto.accesslog.common.rest.AccessRecordApi;

import java.util.Optional;

import org.joda.time.DateTime;

public class RecordApiFactory {
    private static final FormattingLogger log = FormattingLogger.getLogger(RecordApiFactory.class);

    private final ContentTypeService contentTypeService;

    private final ActionAndContentTypeToUiNameUtils actionAndContentTypeToUiNameUtils;

    private final UserManager userManager;

    public RecordApiFactory(ContentTypeService contentTypeService, ActionAndContentTypeToUiNameUtils actionAndContentTypeToUiNameUtils, UserManager userManager) {
        this.contentTypeService = contentTypeService;
        this.actionAndContentTypeToUiNameUtils = actionAndContentTypeToUiNameUtils;
        this.userManager = userManager;
    }

    public Optional<AccessRecordApi> getRecordApi(AccessRecordEntity entity) {
        Optional<ContentType> contentType = contentTypeService.createContentType(entity.getContentType());

        // A record whose stored type name matches no known content type is skipped instead of
        // causing a failure.
        if (!contentType.isPresent()) {
            return Optional.empty();
        }

        String contentTitle = entity.getNewContentDisplayName();

        String userKeyStr = entity.getUser();
        UserKey userKey = userKeyStr != null ? new UserKey(userKeyStr) : null;
        UserProfile userProfile = (userKey != null) ? userManager.getUserProfile(userKey) : null;
        // Falls back to the raw user key when no profile is found; a record without a user keeps a
        // null username.
        String username = (userProfile != null) ? userProfile.getUsername() : userKeyStr;

        String ipAddress = entity.getIpAddress();
        // A stored "-" means no IP address and is passed on as null.
        if ("-".equals(ipAddress)) {
            ipAddress = null;
        }

        String urlPath = entity.getUrlPath();
        // The stored URL path is used when present; only when it is null is a view URI built from
        // the content id and title. Action.valueOf throws IllegalArgumentException if the stored
        // action name matches no constant.
        AccessRecordApi api = AccessRecordApi.create(
                FormattingUtils.formatTime(new DateTime(entity.getTime())),
                username,
                ipAddress,
                actionAndContentTypeToUiNameUtils.getContentTypeUiText(contentType.get()),
                contentTitle,
                (urlPath != null) ? urlPath : contentTypeService.createContentIdViewUri(contentType.get(), entity.getContentId(), entity.getNewContentDisplayName()),
                actionAndContentTypeToUiNameUtils.getActionUiText(Action.valueOf(entity.getAction()))
        );

        log.debug(api.toString());

        return Optional.of(api);
    }

}
