/*
 * Logs each record of a batch as one formatted message to the Log4j logger named by the category,
 * at the level from getLevel. A subclass overriding getLevel changes both the logger's threshold
 * and the level of its messages.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.common.AccessRecord;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *
 * Logs data with Log4j at default log level
 *
 */
public class LoggingAccessLogWriter implements AccessLogWriter {
    private static final Level DEFAULT_LEVEL = Level.INFO;

    private final String category;
    private LogWriterFormattingUtils logWriterFormattingUtils;

    public LoggingAccessLogWriter(String category, LogWriterFormattingUtils logWriterFormattingUtils) {
        this.category = category;
        this.logWriterFormattingUtils = logWriterFormattingUtils;
    }

    public Logger getLogger() {
        Logger logger = Logger.getLogger(category);
        // Runs on every write, resetting the category's level on each batch and replacing any
        // level set for it elsewhere.
        logger.setLevel(getLevel());
        return logger;
    }

    public Level getLevel() {
        return DEFAULT_LEVEL;
    }

    @Override
    public void write(List<AccessRecord> records) {
        Logger logger = getLogger();
        Level level = getLevel();
        for (AccessRecord record : records) {
            logger.log(level, logWriterFormattingUtils.formatRecord(record));
        }
    }
}
