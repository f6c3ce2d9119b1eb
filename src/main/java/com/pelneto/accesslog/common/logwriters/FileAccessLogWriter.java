/*
 * Writes each record of a batch through FileUtils as one formatted line, the record text plus the
 * platform line separator, to the file named in the config. This happens only while file writing
 * is enabled. Config is read once per batch, so the path is fixed for the whole batch. An
 * IOException on one record is logged and the loop continues, so a batch can be partly written.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.AccessRecordFormatter;
import com.pelneto.accesslog.common.config.Config;
import com.pelneto.accesslog.common.config.ConfigService;
import com.pelneto.accesslog.common.util.FileUtils;
import com.pelneto.accesslog.common.util.FormattingLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes access log to file.
 *
 */
public class FileAccessLogWriter implements AccessLogWriter {
    private static final FormattingLogger log = FormattingLogger.getLogger(FileAccessLogWriter.class);

    private final ConfigService configService;
    private final AccessRecordFormatter accessRecordFormatter;

    public FileAccessLogWriter(ConfigService configService, AccessRecordFormatter accessRecordFormatter) {
        this.configService = configService;
        this.accessRecordFormatter = accessRecordFormatter;
    }

    @Override
    public void write(List<AccessRecord> records) {
        Config config = configService.getConfig();
        if (config.isWriteToFile()) {
            // Built outside the per-record try, so an invalid path string throws
            // InvalidPathException out of write instead of being logged.
            Path path = Paths.get(config.getFilePath());
            records.forEach(record -> {
                try {
                    FileUtils.writeToFile(accessRecordFormatter.format(record) + System.lineSeparator(), path);
                } catch (IOException e) {
                    log.error(e, "Error writing access record to the file: " + path);
                }
            });
        }
    }
}
