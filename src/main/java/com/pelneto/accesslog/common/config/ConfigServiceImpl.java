/*
 * Stores the whole Config under the single key "config" through SettingsDao, with JsonUtils
 * converting in both directions. getConfig() is the read path and also serves updateConfig(),
 * which reads the previous settings before writing, so the audit logger receives both the old and
 * the new value.
 */
package com.pelneto.accesslog.common.config;

import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.data.SettingsDao;
import com.pelneto.accesslog.common.eventsconfig.DefaultEventsConfigProvider;
import com.pelneto.accesslog.common.util.DefaultAuditLogger;
import com.pelneto.accesslog.common.util.JsonUtils;

import javax.annotation.Nullable;

/**
 * Keeps the settings as one JSON value in the settings store. Until settings are saved, the
 * defaults apply: every content type and action of the events config provider is recorded.
 */
public class ConfigServiceImpl implements ConfigService, ConfigUpdateService {

    private static final String CONFIG_KEY = "config";

    private final SettingsDao settingsDao;
    private final DefaultEventsConfigProvider defaultEventsConfigProvider;
    private final DefaultAuditLogger auditLogger;

    public ConfigServiceImpl(SettingsDao settingsDao, DefaultEventsConfigProvider defaultEventsConfigProvider,
                             DefaultAuditLogger auditLogger) {
        this.settingsDao = settingsDao;
        this.defaultEventsConfigProvider = defaultEventsConfigProvider;
        this.auditLogger = auditLogger;
    }

    @Override
    public Config getConfig() {
        // The DAO applies the parse function to the stored JSON, and a null result is treated as
        // no saved settings.
        Config config = settingsDao.get(CONFIG_KEY, json -> JsonUtils.parse(json, Config.class));
        if (config == null) {
            config = new Config();
            config.setEnabledContentTypeActions(defaultEventsConfigProvider.createDefaultContentTypeActionsMap());
        }
        return config;
    }

    @Override
    public void updateConfig(Config newConfig, UserKey userKey, @Nullable String ipAddress) {
        // This read must come before the write, or the audit record would compare the new settings
        // with themselves. When nothing was saved yet, the old value is the freshly built
        // defaults.
        Config oldConfig = getConfig();
        settingsDao.set(CONFIG_KEY, newConfig, config -> JsonUtils.toJson(config, Config.class));
        auditLogger.logConfigUpdateRecord(userKey, oldConfig, newConfig, ipAddress);
    }
}
