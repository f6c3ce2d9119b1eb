package com.pelneto.accesslog.common.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeService;

/**
 * An {@link ActiveObjects} component that gates the use of AO with the upgrade
 * service, so that Active Objects won't be considered ready until upgrades are
 * complete.
 */
public class UpgradeAwareActiveObjects extends ActiveObjectsComponent {
    private final UpgradeService upgradeService;

    public UpgradeAwareActiveObjects(ActiveObjects ao, UpgradeService upgradeService) {
        super(ao);
        this.upgradeService = upgradeService;
    }

    /**
     * Every call through this wrapper asks the upgrade service. That check can also start pending
     * upgrades, so the first database access after tasks are queued triggers them.
     */
    @Override
    public boolean allowActiveObjectsAccess() {
        return upgradeService.isUpgradeCompleted();
    }

}
