/*
 * Records a space export when a request matches the space-export URI pattern. The space key comes
 * from the "key" request parameter, the space is looked up by that key, and
 * ConfluenceWebRecordsParserUtils builds the export record.
 */
package com.pelneto.accesslog.confluence.recordparser;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.RecordParserUtils;
import com.pelneto.accesslog.common.recordparser.UriMatchingParserWithSpecifiedMethods;
import com.pelneto.accesslog.common.rest.HttpMethod;
import com.pelneto.accesslog.confluence.util.ConfluenceContentUtils;
import com.pelneto.accesslog.confluence.util.ConfluenceUriRegexp;
import com.pelneto.accesslog.confluence.util.ConfluenceWebRecordsParserUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class SpaceExportRecordsParser extends UriMatchingParserWithSpecifiedMethods {
    private static final String SPACE_KEY_PARAM = "key";

    private final ConfluenceContentUtils contentUtils;
    private final ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils;

    public SpaceExportRecordsParser(ConfluenceContentUtils contentUtils,
                                    ConfluenceWebRecordsParserUtils confluenceWebRecordsParserUtils) {
        // Restricted to POST through the superclass's set of allowed methods.
        super(ConfluenceUriRegexp.RecordParserUriRegexp.REGEXP_SPACE_EXPORT, ImmutableSet.of(HttpMethod.POST));

        this.contentUtils = contentUtils;
        this.confluenceWebRecordsParserUtils = confluenceWebRecordsParserUtils;
    }

    @Override
    protected ImmutableList<AccessRecord> parse(RequestData requestData,
                                                ResponseData responseData) {
        String spaceKey = RecordParserUtils.parseOptionalValue("space key",
                requestData.getRequestParameterValue(SPACE_KEY_PARAM));

        // An unknown space key becomes null through orElse(null), so parseExportSpaceRecord
        // receives null rather than an empty Optional. This method itself adds no branch for an
        // empty result.
        return confluenceWebRecordsParserUtils.parseExportSpaceRecord(requestData.getUserKey(),
                requestData.getIpAddress(),
                contentUtils.getSpace(spaceKey).orElse(null));
    }
}
