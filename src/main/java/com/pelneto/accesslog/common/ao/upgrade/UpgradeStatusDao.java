/*
 * Persists one UpgradeStatus as a JSON string under a single settings key, so every instance built
 * over the same settings sees the same status. Saving null deletes the key. On Spring bean
 * shutdown, destroy clears the running flag but keeps the queue, so the next isUpgradeCompleted
 * check restarts the queued tasks instead of treating them as still running.
 */
package com.pelneto.accesslog.common.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.pelneto.accesslog.common.data.ActiveObjectsSettingsDao;
import com.pelneto.accesslog.common.data.SettingsDao;
import com.pelneto.accesslog.common.util.JsonUtils;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class UpgradeStatusDao implements DisposableBean {
    private static final Logger log = Logger.getLogger(UpgradeStatusDao.class);
    private static final String SETTINGS_KEY = "upgrade-status";

    private final SettingsDao settingsDao;

    public UpgradeStatusDao(ActiveObjects ao, TransactionTemplate transactionTemplate) {
        this.settingsDao = new ActiveObjectsSettingsDao(ao, transactionTemplate);
    }

    /**
     * Returns its argument so that a transaction callback which must return a value can end with a
     * save.
     */
    public UpgradeStatus save(UpgradeStatus status) {
        if (status != null) {
            settingsDao.set(SETTINGS_KEY, JsonUtils.toJson(status, UpgradeStatus.class));
        } else {
            settingsDao.remove(SETTINGS_KEY);
        }
        return status;
    }

    public @Nullable UpgradeStatus load() {
        return JsonUtils.parse(settingsDao.get(SETTINGS_KEY), UpgradeStatus.class);
    }

    @Override
    public void destroy() throws Exception {
        UpgradeStatus stored = load();
        if (stored != null) {
            UpgradeStatus stopped = new UpgradeStatus(stored.getQueued());
            save(stopped);
            log.debug("Upgrade task aborted.");
        }
    }
}
