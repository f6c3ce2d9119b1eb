/*
 * Adds an optional gate in front of UriMatchingParser. When a subclass asks for it, a matching
 * request is parsed only if its expand query parameter names at least one body representation;
 * otherwise it yields no records. Subclasses choose this per instance through the constructor
 * flag.
 */
package com.pelneto.accesslog.confluence.recordparser.rest;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.recordparser.UriMatchingParser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Web request record parser with support for various REST expand options.
 */
public abstract class RestUriMatchingParser extends UriMatchingParser {

    private static final String PARAM_EXPAND = "expand";
    private static final String BODY = "body.";
    /**
     * Six values, each prefixed with body., for example body.storage, built once as an immutable
     * set.
     */
    private static final Set<String> EXPAND_BODY_VALUES = Stream.of("editor", "view", "export_view",
            "styled_view", "storage", "anonymous_export_view")
            .map(expandBodyValue -> BODY.concat(expandBodyValue))
            .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableSet::copyOf));

    private final boolean isExpandBodyStorageRequired;

    public RestUriMatchingParser(String uriRegexp, boolean isExpandBodyStorageRequired) {
        super(uriRegexp);
        this.isExpandBodyStorageRequired = isExpandBodyStorageRequired;
    }

    @Override
    public ImmutableList<AccessRecord> parseRecords(RequestData requestData, ResponseData responseData) {

        if (isExpandBodyStorageRequired) {
            Optional<String> expandValue = requestData.getRequestParameterValue(PARAM_EXPAND);
            // The parameter is split on commas with no trimming, so expand=version,body.view gives
            // {version, body.view}, while a space after a comma stays part of the value.
            Set<String> expandValues = expandValue.isPresent() ? Sets.newHashSet(expandValue.get().
                    split(",")) : null;
            // A missing parameter, or a list sharing nothing with the body values such as
            // expand=version, returns an empty list before base parsing.
            if (expandValues == null || Collections.disjoint(expandValues, EXPAND_BODY_VALUES)) {
                return ImmutableList.of();
            }
        }
        // With the gate off, or once it passes, URI matching and parsing go on in the base class.
        return super.parseRecords(requestData, responseData);
    }
}
