/*
 * Stores each batch through the data layer and, after a write, asks it to delete old records once
 * more than six hours have passed since the last cleanup.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.database.DataLayer;
import com.pelneto.accesslog.common.util.FormattingLogger;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Persists access records to database.
 *
 */
public class DatabaseAccessLogWriter implements AccessLogWriter {

    private static final Duration CLEANUP_CHECK_PERIOD = Duration.standardHours(6);

    private static final FormattingLogger log = FormattingLogger.getLogger(DatabaseAccessLogWriter.class);

    private final DataLayer dataLayer;
    /**
     * Starts at epoch zero, so the first write after construction always triggers a cleanup.
     */
    private DateTime lastCleanupTime = new DateTime(0);

    public DatabaseAccessLogWriter(DataLayer dataLayer) {
        this.dataLayer = dataLayer;
    }

    @Override
    public void write(List<AccessRecord> accessRecords) {
        log.debug("Writing records %s to database", accessRecords);
        dataLayer.writeRecords(accessRecords);
        DateTime now = DateTime.now();
        if (lastCleanupTime.isBefore(now.minus(CLEANUP_CHECK_PERIOD))) {
            // Set before deleting, so a failing delete is not retried until the next period; e.g.
            // a cleanup at 12:00 skips writes until one after 18:00.
            lastCleanupTime = now;
            dataLayer.deleteOldRecords();
        }
    }
}
