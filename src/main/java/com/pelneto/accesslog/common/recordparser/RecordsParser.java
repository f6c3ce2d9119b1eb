/*
 * Defines the contract for turning one request/response pair into access records, where an empty
 * list means nothing was recognised.
 */
package com.pelneto.accesslog.common.recordparser;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.google.common.collect.ImmutableList;

public interface RecordsParser {
    ImmutableList<AccessRecord> parseRecords(RequestData requestData, ResponseData responseData);
}
