/*
 * Records the removal of a user's administrator access when a GET to dropauthentication.action
 * gets a WebSudo response header that requires authentication. parse checks that response header
 * and takes the user name from the response. It then passes the name with the client IP to the
 * shared login record builder.
 */
package com.pelneto.accesslog.confluence.recordparser.login;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingParserWithSpecifiedMethods;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class DropAdminAccessRecordsParser extends UriMatchingParserWithSpecifiedMethods {

    private static final String X_ATLASSIAN_WEBSUDO_RESPONSE_HEADER_NAME = "X-Atlassian-WebSudo";

    private static final String X_ATLASSIAN_WEBSUDO_RESPONSE_HEADER_VALUE = "Require-Authentication";

    private ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils;

    public DropAdminAccessRecordsParser(final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils) {
        // The optional ajax/ group lets both the plain and the ajax/ path match; only GET is
        // listed.
        super("/(ajax/)?dropauthentication.action", ImmutableSet.of(HttpMethod.GET));
        this.confluenceWebRecordsParserUtils = confluenceWebRecordsParserUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(final RequestData requestData, final ResponseData responseData) {
        ImmutableList<String> webSudoHeaderValues = responseData.getHeaders()
                .get(X_ATLASSIAN_WEBSUDO_RESPONSE_HEADER_NAME);
        // One of the header values must equal Require-Authentication exactly; without it no record
        // is produced.
        if (!webSudoHeaderValues.contains(X_ATLASSIAN_WEBSUDO_RESPONSE_HEADER_VALUE)) {
            return ImmutableList.of();
        }
        // Stays "<unknown>" when the response carries no X-AUSERNAME value; with several values
        // only the first is used.
        String userName = "<unknown>";
        ImmutableList<String> userNames = responseData.getHeaders().get("X-AUSERNAME");
        if (!userNames.isEmpty()) {
            userName = userNames.iterator().next();
        }
        return confluenceWebRecordsParserUtils.parseLoginAccessRecordsFoDoAuthenticateAction(
                requestData.getIpAddress(), userName, Action.ADMIN_ACCESS_REMOVED_FOR_USER);
    }


}
