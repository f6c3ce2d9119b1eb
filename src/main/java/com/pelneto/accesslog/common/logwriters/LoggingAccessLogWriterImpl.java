package com.pelneto.accesslog.common.logwriters;

/**
 * Writes access log to Logger with a pre-configured category
 *
 */
public class LoggingAccessLogWriterImpl extends LoggingAccessLogWriter {
    /**
     * All records go to the "accesslog" Log4j category at INFO.
     */
    private static final String CATEGORY = "accesslog";

    public LoggingAccessLogWriterImpl(LogWriterFormattingUtils logWriterFormattingUtils) {
        super(CATEGORY, logWriterFormattingUtils);
    }
}
