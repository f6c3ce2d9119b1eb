package com.pelneto.accesslog.common.ao.upgrade;

import java.util.function.DoubleConsumer;

/**
 * A long-running background upgrade task.
 */
public interface UpgradeTask {

    /**
     * Executes the upgrade task, reporting progress to the given consumer
     * as the task progresses. This method is long-running.
     */
    void execute(DoubleConsumer progressConsumer);

}
