/*
 * Fans one batch out to each added writer in the order they were added, passing the same list to
 * all of them. add returns this so writers can be chained at construction. An exception from one
 * writer stops the batch before the later writers run.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.config.ConfigService;

import java.util.LinkedList;
import java.util.List;

/**
 * Compound of several AccessLogWriters.
 *
 */
public class CompoundAccessLogWriter implements AccessLogWriter {

    private final ConfigService configService;
    private List<AccessLogWriter> logWriters = new LinkedList<>();

    public CompoundAccessLogWriter(ConfigService configService) {
        this.configService = configService;
    }

    public CompoundAccessLogWriter add(AccessLogWriter logWriter) {
        logWriters.add(logWriter);
        return this;
    }

    @Override
    public void write(List<AccessRecord> records) {
        logWriters.forEach(logwriter -> logwriter.write(records));
    }
}
