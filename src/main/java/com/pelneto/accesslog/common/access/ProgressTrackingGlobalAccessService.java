/*
 * Derives isAccessible: access is allowed exactly when the subclass reports no blocking task
 * progress.
 */
package com.pelneto.accesslog.common.access;

import javax.annotation.Nullable;

public abstract class ProgressTrackingGlobalAccessService implements GlobalAccessService {
  @Override
  public boolean isAccessible() {
    return accessBlockingTaskProgress() == null;
  }

  public abstract @Nullable GlobalTaskProgress accessBlockingTaskProgress();
}
