/*
 * Entry point for writing access records: it filters a batch by the configured enabled actions per
 * content type and hands what remains to a compound writer. That writer passes the batch to the
 * database, Syslog and file writers in that order. Nothing is written while the batch is empty or
 * the upgrade service reports the upgrade unfinished.
 */
package com.pelneto.accesslog.common.logwriters;

import com.pelneto.accesslog.HostAppService;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.AccessRecordFormatter;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.CommonContentType;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeService;
import com.pelneto.accesslog.common.config.ConfigService;
import com.pelneto.accesslog.common.database.DataLayer;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link AccessLogWriter}: writes tracked records to database, Syslog and file
 *
 */
public class AccessLogWriterImpl extends ProxyAccessLogWriter {

    private final UpgradeService upgradeService;
    private final ConfigService configService;

    public AccessLogWriterImpl(HostAppService hostAppService,
                               ConfigService configService,
                               DataLayer dataLayer,
                               AccessRecordFormatter accessRecordFormatter,
                               UpgradeService upgradeService,
                               LogWriterFormattingUtils logWriterFormattingUtils) {
        // The order of the add calls fixes the order in which each batch reaches the sinks.
        super(new CompoundAccessLogWriter(configService)
                .add(new DatabaseAccessLogWriter(dataLayer))
                .add(new SyslogAccessLogWriter(hostAppService, configService, logWriterFormattingUtils))
                .add(new FileAccessLogWriter(configService, accessRecordFormatter)));
        this.upgradeService = upgradeService;
        this.configService = configService;
    }

    @Override
    public void write(List<AccessRecord> records) {
        if (!records.isEmpty() && upgradeService.isUpgradeCompleted()) {
            super.write(getRecordsThatShouldBeTracked(records));
        }
    }

    @VisibleForTesting
    public List<AccessRecord> getRecordsThatShouldBeTracked(List<AccessRecord> records) {
        // Config is read once per batch, and a content type missing from the map tracks none of
        // its actions. Example: with type name A mapped to [X], an A record with action X is kept,
        // an A record with Y is dropped, and a record of an unmapped type is dropped.
        Map<String, List<Action>> enabledContentTypeActionsMap = configService.getConfig().getEnabledContentTypeActions();
        List<AccessRecord> result = new ArrayList<>();
        for (AccessRecord accessRecord : records) {
            if (CommonContentType.ACCESS_LOG_PLUGIN_EVENT.equals(accessRecord.getContentType())) {
                //the plugin's own events are always tracked
                result.add(accessRecord);
                continue;
            }
            List<Action> contentTypeEnabledActions =
                    enabledContentTypeActionsMap.get(accessRecord.getContentType().getName());
            if (contentTypeEnabledActions != null && contentTypeEnabledActions.contains(accessRecord.getAction())) {
                result.add(accessRecord);
            }
        }
        return result;

    }
}
