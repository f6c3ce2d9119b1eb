package com.pelneto.accesslog.common.database;

import com.pelneto.accesslog.common.rest.AccessRecordApi;

/**
 * Callback which processes a stream of records.
 */
public interface ProcessRecordCallback {

    /**
     * Called once for each record as the stream is read.
     */
    void valueRead(AccessRecordApi record);
}
