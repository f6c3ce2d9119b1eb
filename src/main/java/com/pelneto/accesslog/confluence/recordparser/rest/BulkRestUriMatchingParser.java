package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parser provides support for {@code start} and {@code limit} parameter, which is set for some
 * REST operations in order to paginate lists of single entity operations. For example if operation returns list of Pages,
 * each of them is logged as separate record.
 *
 * <p>Parser returns empty result if {@code start} or {@code limit} is not numeric value or is negative number
 *
 */
public abstract class BulkRestUriMatchingParser extends RestUriMatchingParser {

    /**
     * Creates parser for given URI Regexp.
     * @param uriRegexp regular expression to match the URI
     */
    public BulkRestUriMatchingParser(String uriRegexp) {
        super(uriRegexp, true);
    }

    @Override
    public ImmutableList<AccessRecord> parseRecords(RequestData requestData, ResponseData responseData) {
        ImmutableList<AccessRecord> result = ImmutableList.of();

        String start = requestData.getRequestParameterValue("start").orElse(null);
        String limit = requestData.getRequestParameterValue("limit").orElse(null);
        

        // An invalid start or limit gives an empty list without calling super.parseRecords, so
        // that request is never parsed and logs no records.
        if (isStartAndLimitValid(start, limit)) {
            result = super.parseRecords(requestData, responseData);
        }

        return result;
    }

    private static boolean isStartAndLimitValid(String start, String limit) {
        return isStartOrLimitValid(start) && isStartOrLimitValid(limit);
    }

    private static boolean isStartOrLimitValid(String value) {
        // A missing or empty value counts as valid. toInt yields -1 for text that is not a number
        // or does not fit in an int, so "abc" or "-5" fail while "0" and "10" pass.
        return Strings.isNullOrEmpty(value) || NumberUtils.toInt(value, -1) >= 0;
    }

}
