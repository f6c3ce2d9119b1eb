/*
 * Blocks access while the access log upgrade is unfinished, reporting the upgrade's current
 * progress as the blocking task.
 */
package com.pelneto.accesslog.common.access;

import com.pelneto.accesslog.common.ao.upgrade.UpgradeService;
import com.pelneto.accesslog.common.ao.upgrade.UpgradeStatus;

import javax.annotation.Nullable;

public class GlobalAccessServiceImpl extends ProgressTrackingGlobalAccessService {
  private final UpgradeService upgradeService;

  public GlobalAccessServiceImpl(
    UpgradeService upgradeService) {
    this.upgradeService = upgradeService;
  }

  @Override
  public @Nullable GlobalTaskProgress accessBlockingTaskProgress() {
    // Returns null, allowing access, once the upgrade is completed or when no status is available.
    if (!upgradeService.isUpgradeCompleted()) {
      UpgradeStatus upgradeStatus = upgradeService.upgradeStatus();

      if (upgradeStatus != null) {
        return new GlobalTaskProgress("Access log upgrade task", upgradeStatus.currentProgress());
      }
    }

    return null;
  }
}
