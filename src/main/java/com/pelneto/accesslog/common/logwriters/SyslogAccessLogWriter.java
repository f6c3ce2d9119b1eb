/*
 * Sends each record of a batch as one formatted message to a Syslog server over UDP when Syslog
 * output is enabled in the config. createSyslogMessageSender reads the host, facility and level
 * from the config, and the same configured host serves both as the server address and as the
 * hostname stamped on messages. A failure sending one record is logged and the rest of the batch
 * still goes out.
 */
package com.pelneto.accesslog.common.logwriters;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.sender.SyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;
import com.pelneto.accesslog.HostAppService;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.config.Config;
import com.pelneto.accesslog.common.config.ConfigService;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes access log to Syslog
 *
 */
public class SyslogAccessLogWriter implements AccessLogWriter {
    private static final Logger log = Logger.getLogger(SyslogAccessLogWriter.class);

    private final HostAppService hostAppService;
    private final ConfigService configService;
    private final LogWriterFormattingUtils logWriterFormattingUtils;

    public SyslogAccessLogWriter(HostAppService hostAppService, ConfigService configService,
            LogWriterFormattingUtils logWriterFormattingUtils) {
        this.hostAppService = hostAppService;
        this.configService = configService;
        this.logWriterFormattingUtils = logWriterFormattingUtils;
    }

    @Override
    public void write(List<AccessRecord> events) {
        // A new UDP sender is built from the current config for each batch, so setting changes
        // take effect on the next batch. It is closed after the batch.
        if (configService.getConfig().isWriteToSyslog()) {
            SyslogMessageSender syslogMessageSender = createSyslogMessageSender();
            events.forEach(accessRecord -> {
                try {
                    // The formatted record becomes the message body; app name, hostname, facility
                    // and severity come from the sender's defaults.
                    syslogMessageSender.sendMessage(logWriterFormattingUtils.formatRecord(accessRecord));
                } catch (IOException e) {
                    log.error("Error occurred when writing to Syslog access record: " + accessRecord);
                }
            });
            try {
                // Runs after the loop, so every record has been attempted before the sender is
                // closed.
                syslogMessageSender.close();
            } catch (IOException e) {
                log.error("Error occurred when closing the Syslog sender", e);
            }
        }
    }

    private SyslogMessageSender createSyslogMessageSender() {
        Config config = configService.getConfig();
        UdpSyslogMessageSender messageSender = new UdpSyslogMessageSender();
        messageSender.setDefaultMessageHostname(config.getSyslogHost());

        // Example: an application name X gives the app name XAccessLog.
        messageSender.setDefaultAppName(hostAppService.getApplicationName() + "AccessLog");
        // Facility and severity are kept as numeric codes in the config and converted to the
        // library's types here.
        messageSender.setDefaultFacility(Facility.fromNumericalCode(config.getSyslogFacility()));
        messageSender.setDefaultSeverity(Severity.fromNumericalCode(config.getSyslogLevel()));
        messageSender.setSyslogServerHostname(config.getSyslogHost());
        // Fixed at 514, the standard Syslog UDP port; the config supplies only the host.
        messageSender.setSyslogServerPort(514);
        // Messages use the BSD syslog format of RFC 3164.
        messageSender.setMessageFormat(MessageFormat.RFC_3164);

        return messageSender;
    }
}
