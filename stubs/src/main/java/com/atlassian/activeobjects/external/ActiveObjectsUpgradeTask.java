// Stand-in for com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask (Atlassian ActiveObjects plug-in API), with only the members this plug-in uses.
package com.atlassian.activeobjects.external;

/**
 * A change of a plug-in's stored data that brings it to the task's model version. It runs when the
 * plug-in starts on a database whose stored model version is older.
 */
public interface ActiveObjectsUpgradeTask {

    /** The model version the data has once this task has run. */
    ModelVersion getModelVersion();

    /** Upgrades the data, stored at {@code currentVersion}, through the plug-in's ActiveObjects. */
    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
