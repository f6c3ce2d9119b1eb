/*
 * Appends an upgrade task's class name to the stored queue of pending upgrades. UpgradeTaskManager
 * registers tasks under the same class name, so UpgradeService can look each one up when it runs
 * the queue.
 */
package com.pelneto.accesslog.common.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Queues upgrade tasks by class name for the upgrade service to run.
 */
public class UpgradeTaskQueue {
    private static final Logger log = Logger.getLogger(UpgradeTaskQueue.class);

    private final TransactionTemplate transactionTemplate;

    public UpgradeTaskQueue(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public void queueUpgradeTask(Class<? extends UpgradeTask> upgradeTask, ActiveObjects ao) {
        log.debug("Queuing upgrade task " + upgradeTask.getName());
        UpgradeStatusDao upgradeStatusDao = new UpgradeStatusDao(ao, transactionTemplate);
        List<String> queuedTasks = new ArrayList<>();
        UpgradeStatus stored = upgradeStatusDao.load();
        if (stored != null) {
            queuedTasks.addAll(stored.getQueued());
        }
        // Duplicates are not filtered, so queuing one class twice runs it twice. The status is
        // saved as not running, which makes UpgradeService start the queue on its next completion
        // check.
        queuedTasks.add(upgradeTask.getName());
        upgradeStatusDao.save(new UpgradeStatus(queuedTasks));

    }
}
