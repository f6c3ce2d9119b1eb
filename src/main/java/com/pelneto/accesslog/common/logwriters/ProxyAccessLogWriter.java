/*
 * Forwards each batch unchanged to the wrapped writer; subclasses override write to filter or
 * guard before calling super.write, as AccessLogWriterImpl does.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.common.AccessRecord;

import java.util.List;

/**
 * Proxy writer which delegates to another writer
 *
 */
public class ProxyAccessLogWriter implements AccessLogWriter {

    private final AccessLogWriter logWriter;

    public ProxyAccessLogWriter(AccessLogWriter logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void write(List<AccessRecord> records) {
        logWriter.write(records);
    }
}
