/*
 * Turns Confluence pages, attachments, spaces and login attempts into access-log records for the
 * web layer. Each content method first drops null input and then asks
 * ConfluenceUserPermissionsUtils whether the user may view the item. Only when both pass does it
 * hand the item to the static ConfluenceRecordsParserUtils helpers; otherwise it returns an empty
 * immutable list. The login method skips the permission check and always yields exactly one record
 * stamped with the current time.
 */
package com.pelneto.accesslog.confluence.util;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.confluence.ConfluenceContentType;
import com.pelneto.accesslog.confluence.listener.event.ConfluenceContentEntity;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class ConfluenceWebRecordsParserUtils {

    private final ConfluenceUserPermissionsUtils confluenceUserPermissionsUtils;
    private final UserAccessor userAccessor;
    private final AttachmentManager attachmentManager;

    public ConfluenceWebRecordsParserUtils(
            ConfluenceUserPermissionsUtils confluenceUserPermissionsUtils,
            UserAccessor userAccessor,
            AttachmentManager attachmentManager) {

        this.confluenceUserPermissionsUtils = confluenceUserPermissionsUtils;
        this.userAccessor = userAccessor;
        this.attachmentManager = attachmentManager;
    }

    public ImmutableList<AccessRecord> parseAbstractPageAccessRecords(
            UserKey userKey,
            String ipAddress,
            @Nullable AbstractPage page,
            Action action) {

        // Starting from an empty list means a null page and a failed view check both yield no
        // records, and the && keeps the permission check from ever running on a null page.
        ImmutableList<AccessRecord> result = ImmutableList.of();

        if (page != null && confluenceUserPermissionsUtils.isUserHasViewPermissions(userKey, page)) {
            result = ConfluenceRecordsParserUtils.parseAbstractPageAccessRecords(userKey, ipAddress, new ConfluenceContentEntity(page), action);
        }

        return result;
    }

    public ImmutableList<AccessRecord> parseViewAbstractPageAccessRecords(
            UserKey userKey,
            String ipAddress,
            @Nullable AbstractPage page) {

        // Shorthand for the view case that behaves exactly like parseAbstractPageAccessRecords
        // called with Action.VIEW.
        return parseAbstractPageAccessRecords(userKey, ipAddress, page, Action.VIEW);
    }

    /**
     * Produces one group of DOWNLOAD records per latest attachment version on the page, joined in
     * the order the attachment manager returns them.
     */
    public ImmutableList<AccessRecord> parsePageAttachmentsRecords(
            UserKey userKey,
            String ipAddress,
            @Nullable AbstractPage page) {

        ImmutableList<AccessRecord> result = ImmutableList.of();

        // A null page gives an empty list here, so the permission check below, which needs a
        // non-null page, is reached only when the page exists and has attachments.
        List<Attachment> attachments = page != null ? attachmentManager.getLatestVersionsOfAttachments(page) : Collections.emptyList();

        // One view check on the page covers all of its attachments; no check is made per
        // attachment.
        if (!attachments.isEmpty() && confluenceUserPermissionsUtils.isUserHasViewPermissions(userKey, page)) {

            // flatMap joins each attachment's record list into one stream, and collectingAndThen
            // copies the result into an ImmutableList to match the return type.
            result = attachments
                    .stream()
                    .flatMap(attachment -> ConfluenceRecordsParserUtils.parseAccessRecords(
                            userKey,
                            ipAddress,
                            CommonContentType.ATTACHMENT,
                            ConfluenceRecordsParserUtils.parseAttachmentContentId(new ConfluenceContentEntity(attachment)),
                            attachment.getTitle(),
                            Action.DOWNLOAD
                    ).stream())
                    .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
        }

        return result;
    }

    public ImmutableList<AccessRecord> parseViewAttachmentRecords(
            UserKey userKey,
            String ipAddress,
            @Nullable Attachment attachment) {

        // Unlike parsePageAttachmentsRecords, the view check runs on the attachment itself and the
        // action is VIEW rather than DOWNLOAD.
        return (attachment != null && confluenceUserPermissionsUtils.isUserHasViewPermissions(userKey, attachment))
                ? ConfluenceRecordsParserUtils.parseAccessRecords(
                userKey,
                ipAddress,
                CommonContentType.ATTACHMENT,
                ConfluenceRecordsParserUtils.parseAttachmentContentId(new ConfluenceContentEntity(attachment)),
                attachment.getTitle(),
                Action.VIEW)
                :
                ImmutableList.of();
    }

    public ImmutableList<AccessRecord> parseExportSpaceRecord(
            UserKey userKey,
            String ipAddress,
            @Nullable Space space) {

        ImmutableList<AccessRecord> result = ImmutableList.of();

        // A space is recorded with its numeric id as the content id and its key as the title,
        // under the action EXPORT.
        if (space != null && confluenceUserPermissionsUtils.isUserHasViewPermissions(userKey, space)) {

            result = ConfluenceRecordsParserUtils.parseAccessRecords(
                    userKey,
                    ipAddress,
                    ConfluenceContentType.SPACE,
                    space.getId(),
                    space.getKey(),
                    Action.EXPORT
            );
        }

        return result;
    }

    /**
     * Builds a login-style record from a user name without any permission check; the user key
     * string serves as both the actor and the content id.
     */
    public ImmutableList<AccessRecord> parseLoginAccessRecordsFoDoAuthenticateAction(String ipAddress, String userName, Action action) {
        ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
        // A name that matches no user gives a null key, which is still passed to
        // UserUtils.getUserKeyStr, so unknown names still produce a record.
        UserKey userKey = confluenceUser != null ? confluenceUser.getKey() : null;
        String userKeyStr = UserUtils.getUserKeyStr(userKey);
        return ImmutableList.of(
                AccessRecord.create(
                        DateTime.now(),
                        userKeyStr,
                        ipAddress,
                        CommonContentType.USER_EVENT,
                        userKeyStr,
                        userName,
                        action)
        );
    }
}
