/*
 * Supplies the ordered parser list that CommonRecordsParser tries in turn.
 */
package com.pelneto.accesslog.common.recordparser;

import java.util.List;

public interface RecordsParserService {
    List<RecordsParser> getParsers();
}
