/*
 * Builds a RecordCriteria search filter from request parameters. Missing or empty values become
 * null rather than empty values. Single-valued parameters are query, fromTime and toTime, while
 * users, ipAddresses, contentTypes, contentIds and actions may repeat.
 */
package com.pelneto.accesslog.jakarta;

import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.util.CollectionUtils;
import com.google.common.base.Strings;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Factory to create {@code RecordCriteria} from {@link HttpServletRequest}
 *
 */
public class JakartaRecordCriteriaFactory {

    /**
     * Only static use is intended, so no instances can be created.
     */
    private JakartaRecordCriteriaFactory() {
    }

    public static RecordCriteria create(HttpServletRequest request) {
        String query = request.getParameter("query");

        String fromTimeString = request.getParameter("fromTime");
        // A missing or empty value gives null. A non-numeric value such as "abc" makes
        // Long.parseLong throw NumberFormatException out of create.
        Long fromTime = Strings.isNullOrEmpty(fromTimeString) ?
                                null : Long.parseLong(fromTimeString);

        String toTimeString = request.getParameter("toTime");
        Long toTime = Strings.isNullOrEmpty(toTimeString) ?
                                null : Long.parseLong(toTimeString);

        String[] usersArray = request.getParameterValues("users");

        // A null or empty array yields null, not an empty list. Arrays.asList returns a fixed-size
        // list backed by the parameter array.
        List<String> users = CollectionUtils.isArrayEmptyOrNull(usersArray) ? null : Arrays.asList(usersArray);

        String[] ipAddressesArray = request.getParameterValues("ipAddresses");

        List<String> ipAddresses = CollectionUtils.isArrayEmptyOrNull(ipAddressesArray) ?
                null : Arrays.asList(ipAddressesArray);

        String[] contentTypesArray = request.getParameterValues("contentTypes");

        // Content types and actions go through RecordCriteria.toUpperCase instead of the
        // null-or-empty check used for the other list parameters.
        List<String> contentTypes = RecordCriteria.toUpperCase(contentTypesArray);

        String[] contentIdsArray = request.getParameterValues("contentIds");

        List<String> contentIds = CollectionUtils.isArrayEmptyOrNull(contentIdsArray) ?
                null : Arrays.asList(contentIdsArray);

        String[] actionsArray = request.getParameterValues("actions");

        List<String> actions = RecordCriteria.toUpperCase(actionsArray);

        return RecordCriteria.create(query, users, fromTime, toTime,
                ipAddresses, contentTypes, contentIds, actions);
    }
}
