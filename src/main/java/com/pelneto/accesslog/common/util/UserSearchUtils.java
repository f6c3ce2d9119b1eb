/*
 * Declares a single lookup mapping a query string and count limit to DataOption entries.
 */
package com.pelneto.accesslog.common.util;

import com.pelneto.accesslog.common.DataOption;

import java.util.List;

public interface UserSearchUtils {

    List<DataOption> findUsers(String query, int maxResults);
}
