/*
 * Builds a RecordCriteria search filter from HTTP query parameters, turning absent or empty values
 * into null.
 */
package com.pelneto.accesslog.javax;

import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.util.CollectionUtils;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class JavaxRecordCriteriaFactory {
    private JavaxRecordCriteriaFactory(){}

    public static RecordCriteria create(HttpServletRequest request) {
        String query = request.getParameter("query");

        String fromTimeString = request.getParameter("fromTime");
        // Time bounds are read as raw longs; a non-numeric value makes Long.parseLong throw
        // NumberFormatException, which escapes create.
        Long fromTime = Strings.isNullOrEmpty(fromTimeString) ? null : Long.parseLong(fromTimeString);

        String toTimeString = request.getParameter("toTime");
        Long toTime = Strings.isNullOrEmpty(toTimeString) ? null : Long.parseLong(toTimeString);

        String[] usersArray = request.getParameterValues("users");
        // A missing or empty parameter array becomes null rather than an empty list; repeated
        // parameters such as users=a&users=b give [a, b].
        List<String> users = CollectionUtils.isArrayEmptyOrNull(usersArray) ? null : Arrays.asList(usersArray);

        String[] ipAddressesArray = request.getParameterValues("ipAddresses");
        List<String> ipAddresses = CollectionUtils.isArrayEmptyOrNull(ipAddressesArray) ? null : Arrays.asList(ipAddressesArray);

        String[] contentTypesArray = request.getParameterValues("contentTypes");
        // Content types and actions go through RecordCriteria.toUpperCase instead of the null
        // check used for the other lists.
        List<String> contentTypes = RecordCriteria.toUpperCase(contentTypesArray);

        String[] contentIdsArray = request.getParameterValues("contentIds");
        List<String> contentIds = CollectionUtils.isArrayEmptyOrNull(contentIdsArray) ? null : Arrays.asList(contentIdsArray);

        String[] actionsArray = request.getParameterValues("actions");
        List<String> actions = RecordCriteria.toUpperCase(actionsArray);

        // Arguments are passed in a different order from the parsing above: users come before the
        // time bounds, followed by IP addresses.
        return RecordCriteria.create(query, users, fromTime, toTime, ipAddresses, contentTypes, contentIds, actions);
    }
}
