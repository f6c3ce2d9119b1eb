/*
 * Keeps an ordered list of sort terms with at most one term per column, the most recently put term
 * first. Putting TIME ASC, then USER DESC, then TIME DESC yields TIME DESC, USER DESC. toString
 * renders that list as the ORDER BY text the data layer passes to its queries.
 */
package com.pelneto.accesslog.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class SortParams {

    private class SortParamsStack {

        private LinkedList<SortParam> params = new LinkedList<>();

        public void push(SortParam param) {
            remove(param.getKey());
            params.addFirst(param);
        }

        public List<SortParam> currentOrder() {
            return new ArrayList<>(params);
        }

        /**
         * Reverses the stored list in place, so every later currentOrder and toString result
         * changes as well.
         */
        public void revertOrderForUi() {
            Collections.reverse(params);
        }

        private void remove(SortKey key) {
            for (SortParam p : params) {
                if (p.getKey().equals(key)) {
                    // Returning right after the removal stops the loop from iterating over a list
                    // it has just modified.
                    params.remove(p);
                    return;
                }
            }
        }
    }

    private SortParamsStack params = new SortParamsStack();

    public SortParams() {
    }

    public SortParams(SortParam sortParam) {
        put(sortParam);
    }

    public SortParams(List<SortParam> sortParams) {
        for (SortParam sortParam : sortParams) {
            put(sortParam);
        }
    }

    public void put(SortParam param) {
        params.push(param);
    }

    public List<SortParam> currentOrder() {
        return params.currentOrder();
    }

    public void revertOrderForUi() {
        params.revertOrderForUi();
    }

    @Override
    public String toString() {
        return currentOrder().stream().map(SortParam::toString).collect(Collectors.joining(", "));
    }
}
