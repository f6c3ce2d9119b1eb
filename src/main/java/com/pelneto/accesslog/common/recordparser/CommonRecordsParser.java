/*
 * Merges the results of the parsers that a RecordsParserService supplies, trying them in list
 * order and keeping the records of the first parser that returns any.
 */
package com.pelneto.accesslog.common.recordparser;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class CommonRecordsParser implements RecordsParser {
    private final RecordsParserService recordsParserService;

    public CommonRecordsParser(RecordsParserService recordsParserService) {
        this.recordsParserService = recordsParserService;
    }

    @Override
    public ImmutableList<AccessRecord> parseRecords(RequestData requestData, ResponseData responseData) {
        List<AccessRecord> result = Lists.newArrayList();
        // anyMatch stops at the first true result, and the result only becomes true once the list
        // is non-empty, so at most one parser contributes. For parsers A (empty), B (2 records)
        // and C, the result holds B's 2 records and C is never called.
        recordsParserService.getParsers().stream().anyMatch(parser -> {
            List<AccessRecord> parsingResults = parser.parseRecords(requestData, responseData);
            result.addAll(parsingResults);

            return !result.isEmpty();
        });

        return ImmutableList.copyOf(result);
    }
}
