/*
 * Records the outcome of WebSudo authentication posts to doauthenticate.action. parse keeps only
 * 200 and 302 responses and maps them to an action. It reads the user name from the response
 * headers and hands it with the client IP to the shared login record builder.
 */
package com.pelneto.accesslog.confluence.recordparser.login;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingParserWithSpecifiedMethods;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.common.servlet.HttpStatus;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class LoginRecordsParserForWebSudoAuthenticate extends UriMatchingParserWithSpecifiedMethods {

    /**
     * Responses outside this set, such as 401 or 500, produce no record.
     */
    private static final ImmutableSet<Integer> ALLOWED_RESPONSE_STATUSES = ImmutableSet
            .of(HttpStatus.OK.code(), HttpStatus.MOVED_TEMPORARILY.code());

    private ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils;

    public LoginRecordsParserForWebSudoAuthenticate(final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils) {
        super("/doauthenticate.action", ImmutableSet.of(HttpMethod.POST));
        this.confluenceWebRecordsParserUtils = confluenceWebRecordsParserUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(final RequestData requestData, final ResponseData responseData) {
        int responseStatus = responseData.getStatus();
        if (!ALLOWED_RESPONSE_STATUSES.contains(responseStatus)) {
            return ImmutableList.of();
        }
        // A 302 is recorded as admin access provided; a 200 is recorded as a failed provision.
        Action action = (HttpStatus.MOVED_TEMPORARILY.code() == responseData.getStatus())
                ? Action.ADMIN_ACCESS_PROVIDED_TO_USER : Action.ADMIN_ACCESS_PROVISION_TO_USER_FAILED;
        // Falls back to "<unknown>" when no X-AUSERNAME value is present; otherwise the first
        // value wins.
        String userName = "<unknown>";
        ImmutableList<String> userNames = responseData.getHeaders().get("X-AUSERNAME");
        if (!userNames.isEmpty()) {
            userName = userNames.iterator().next();
        }
        return confluenceWebRecordsParserUtils.parseLoginAccessRecordsFoDoAuthenticateAction(requestData.getIpAddress(), userName,
                action);
    }

}
