package com.pelneto.accesslog.common.ao.upgrade;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Immutable manager for upgrade tasks, keyed by their class names.
 */
public class UpgradeTaskManager {

    private final Map<String, UpgradeTask> upgradeTasks;

    public UpgradeTaskManager(UpgradeTask...tasks) {
        ImmutableMap.Builder<String, UpgradeTask> builder = new ImmutableMap.Builder<>();
        for (UpgradeTask task : tasks) {
            // Keys are the implementation's fully qualified class name, which matches the
            // Class.getName value used when queuing. Two tasks of the same class make build()
            // throw IllegalArgumentException.
            builder.put(task.getClass().getName(), task);
        }
        this.upgradeTasks = builder.build();
    }

    /**
     * Returns the task for the provided name, or null if no task is found.
     */
    public @Nullable UpgradeTask getTask(String name) {
        return upgradeTasks.get(name);
    }
}
