package com.pelneto.accesslog.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelneto.accesslog.common.data.SortParams;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class RequestUtilsTest {

    @Test
    void sortParamsDefaultToNewestFirst() {
        assertEquals("TIME DESC", RequestUtils.parseSortParams(Collections.emptyList()).toString());
        assertEquals("TIME DESC", RequestUtils.parseSortParams(null).toString());
    }

    @Test
    void laterSortParamComesFirstAndReplacesTheSameKey() {
        SortParams sortParams = RequestUtils.parseSortParams(Arrays.asList("TIME ASC", "USER DESC", "ACTION ASC", "TIME DESC"));
        assertEquals("TIME DESC, ACTION ASC, USER DESC", sortParams.toString());
        sortParams.revertOrderForUi();
        assertEquals("USER DESC, ACTION ASC, TIME DESC", sortParams.toString());
    }
}
