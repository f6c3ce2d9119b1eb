/*
 * Finds options of one type matching search text, optionally exactly.
 */
package com.pelneto.accesslog.common;

import java.util.Set;

public interface DataOptionsProvider {
    Set<DataOption> findDataOptions(DataOptionType optionType, String searchText, boolean exactMatch);
}
