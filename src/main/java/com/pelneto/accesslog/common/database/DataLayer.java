/*
 * Storage contract for access records: writing them, reading them filtered and sorted either by
 * page or streamed to a callback, and deleting them by retention period or all at once.
 * @Transactional is the ActiveObjects marker for running the interface's methods inside a
 * transaction.
 */
package com.pelneto.accesslog.common.database;

import com.atlassian.activeobjects.tx.Transactional;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.PagedAccessRecords;
import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.data.SortParams;

import java.util.List;

@Transactional
public interface DataLayer {

    void writeRecords(List<AccessRecord> accessRecords);

    PagedAccessRecords readPagedRecords(RecordCriteria criteria, int pageNumber, SortParams sortParams, int numberOfResultsPerPage);

    void deleteOldRecords();

    void readRecords(RecordCriteria criteria, SortParams sortParams, ProcessRecordCallback callback);

    void deleteAllRecords(Runnable writeDeleteAllRecordsAccessRecord);
}
