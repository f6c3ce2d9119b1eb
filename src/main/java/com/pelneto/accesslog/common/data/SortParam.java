/*
 * Immutable AutoValue pair of sort column and direction; toString renders it as an ORDER BY term
 * such as "TIME DESC".
 */
package com.pelneto.accesslog.common.data;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SortParam {

    public static SortParam create(SortKey key, SortOrder order) {
        return new AutoValue_SortParam(key, order);
    }

    public abstract SortKey getKey();

    public abstract SortOrder getOrder();

    @Override
    public String toString() {
        return getKey().key() + " " + getOrder();
    }
}
