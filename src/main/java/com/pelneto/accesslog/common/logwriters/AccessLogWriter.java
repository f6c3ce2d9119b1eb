/*
 * Contract for sinks that take a whole batch of access records at once.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.common.AccessRecord;

import java.util.List;

/**
 * Handles access records.
 *
 */
public interface AccessLogWriter {

    void write(List<AccessRecord> accessRecords);
}
