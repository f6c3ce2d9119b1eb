package com.pelneto.accesslog.common.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

/**
 * The ActiveObjects upgrade to data model 2, whose records hold their content name in
 * NEW_CONTENT_DISPLAY_NAME. It only queues {@link ContentDisplayNameUpgradeTask}, which the
 * UpgradeService runs in the background.
 */
public class ContentDisplayNameModelUpgradeTask implements ActiveObjectsUpgradeTask {
    private final UpgradeTaskQueue upgradeTaskQueue;

    public ContentDisplayNameModelUpgradeTask(UpgradeTaskQueue upgradeTaskQueue) {
        this.upgradeTaskQueue = upgradeTaskQueue;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        upgradeTaskQueue.queueUpgradeTask(ContentDisplayNameUpgradeTask.class, ao);
    }
}
