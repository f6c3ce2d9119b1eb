/*
 * Runs queued database upgrade tasks in the background and answers whether they have finished,
 * which the upgrade-aware AO component uses as its gate. If no status is stored, the completion
 * flag is latched true; a stored status that is not running triggers startUpgrade. On the
 * executor, startUpgrade takes the upgrade lock and marks the status running. It then runs each
 * queued task by name, saving the shrinking queue after each one, and finally removes the status.
 */
package com.pelneto.accesslog.common.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.pelneto.accesslog.common.util.AccessLogClusterLockService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.function.DoubleConsumer;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Manager for db upgrades. Queued upgrade tasks are run asynchronously, and
 * while they are pending, database access through ActiveObjects is blocked.
 */
public class UpgradeService {
    private static final Logger log = Logger.getLogger(UpgradeService.class);

    private final AccessLogClusterLockService lockService;
    private final ExecutorService asyncExecutor;
    private final UpgradeTaskManager taskManager;
    private final TransactionTemplate transactionTemplate;
    private final UpgradeStatusDao upgradeDao;
    /**
     * Static, so it is shared by every instance in the class loader; once true it stays true, and
     * later calls skip the database read.
     */
    private static boolean isUpgradeCompleted = false;

    public UpgradeService(ActiveObjects ao,
                          TransactionTemplate transactionTemplate,
                          AccessLogClusterLockService lockService,
                          ExecutorService asyncExecutor,
                          UpgradeTaskManager taskManager) {
        this.lockService = lockService;
        this.asyncExecutor = asyncExecutor;
        this.taskManager = taskManager;
        this.transactionTemplate = transactionTemplate;
        this.upgradeDao = new UpgradeStatusDao(ao, transactionTemplate);
    }

    /**
     * Returns true if there are no unfinished upgrade tasks pending.
     * Starts the queued upgrade tasks if they are not already running.
     */
    public boolean isUpgradeCompleted() {
        if (isUpgradeCompleted) {
            return true;
        }
        // A null status means nothing is queued. A running status means a worker already holds the
        // upgrade, so this call only returns false.
        UpgradeStatus upgradeStatus = upgradeDao.load();
        if (upgradeStatus == null) {
            isUpgradeCompleted = true;
        } else if (!upgradeStatus.isRunning()) {
            // The method still returns false on this call; completion is only seen on a later
            // call, after the worker has removed the status.
            startUpgrade();
        }
        return isUpgradeCompleted;
    }

    /**
     * @return a snapshot of the current state of the DB upgrade tasks (if any)
     */
    public @Nullable UpgradeStatus upgradeStatus() {
        return upgradeDao.load();
    }

    private void startUpgrade() {
        log.debug("Starting upgrade.");
        asyncExecutor.execute(() -> {
            try {
                // Reloading inside the lock and a transaction lets a caller that saw a stale
                // stopped status back out once an earlier lock holder has marked it running.
                boolean startUpgrade = lockService.executeWithUpgradeLock(() -> transactionTemplate.execute(() -> {
                    UpgradeStatus loadedStatus = upgradeDao.load();
                    if (loadedStatus == null) {
                        log.error("No queued upgrade tasks");
                        return false;
                    }
                    if (loadedStatus.isRunning()) {
                        log.error("Upgrade task already running");
                        return false;
                    }
                    UpgradeStatus startedStatus = new UpgradeStatus(loadedStatus.getQueued(), true, 0.0);
                    upgradeDao.save(startedStatus);
                    return true;
                }));

                if (!startUpgrade) {
                    return;
                }
                log.info("Starting Access log upgrade task.");

                UpgradeStatus status = transactionTemplate.execute(upgradeDao::load);
                if (status != null) {
                    List<String> queuedTasks = status.getQueued();
                    // The loop walks the original list while entries are removed from this copy,
                    // which avoids a ConcurrentModificationException; the copy is what gets saved,
                    // so the stored queue shrinks as each task finishes.
                    List<String> queued = new ArrayList<>(queuedTasks);
                    for (String taskName : queuedTasks) {
                        UpgradeTask task = transactionTemplate.execute(() -> taskManager.getTask(taskName));
                        if (task == null) {
                            log.error("No upgrade task for name " + taskName);
                            continue;
                        }
                        UpgradeStatus startedTaskStatus = new UpgradeStatus(queued, true, 0.0);
                        transactionTemplate.execute(() -> upgradeDao.save(startedTaskStatus));
                        // Runs synchronously on this executor thread; progressTracker writes each
                        // reported value into the stored status.
                        task.execute(progressTracker);
                        // The name is removed only after execute returns, so a task that throws
                        // stays queued for the failure path below.
                        queued.remove(taskName);
                        UpgradeStatus endedTaskStatus = new UpgradeStatus(queued, true, 0.0);
                        transactionTemplate.execute(() -> upgradeDao.save(endedTaskStatus));
                    }
                    // Removing the status lets the next isUpgradeCompleted call latch the
                    // completed flag.
                    upgradeDao.save(null);
                    log.info("Access log upgrade task is finished.");
                }
            } catch (TimeoutException e) {
                log.error("Error getting lock for upgrade task execution", e);
            } catch (RuntimeException e) {
                log.error("Access log upgrade task failed", e);
                // The tasks not yet finished stay queued but no longer running, so the next
                // isUpgradeCompleted call starts them again.
                transactionTemplate.execute(() -> {
                    UpgradeStatus failedStatus = upgradeDao.load();
                    return failedStatus == null ? null : upgradeDao.save(new UpgradeStatus(failedStatus.getQueued()));
                });
            }
        });
    }

    /**
     * Rewrites the stored status with the new progress and keeps its queue and running flag, so
     * upgradeStatus() can show progress while a task is running.
     */
    private final DoubleConsumer progressTracker = new DoubleConsumer() {
        @Override
        public void accept(double progress) {
            UpgradeStatus status = upgradeDao.load();
            if (status == null) {
                log.error("No upgrade task in the progress");
                return;
            }
            upgradeDao.save(new UpgradeStatus(status.getQueued(), status.isRunning(), progress));
        }
    };
}
