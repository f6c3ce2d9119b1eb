/*
 * Runs a supplier while holding a named cluster-wide lock, waiting up to a given number of seconds
 * to get it and throwing TimeoutException if it cannot. executeWithLock looks the lock up by name,
 * tries to acquire it, and hands over to tryFinallyUnlock, which releases the lock once the
 * supplier returns or throws. executeWithUpgradeLock uses a fixed lock name and the default
 * timeout.
 */
package com.pelneto.accesslog.common.util;

import com.atlassian.beehive.ClusterLockService;
import com.google.common.base.Throwables;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

public class AccessLogClusterLockService {
    /**
     * Both timeouts are in seconds, to match the TimeUnit.SECONDS in executeWithLock: 5 * 60 gives
     * 300 here and 60 * 60 gives 3600 below.
     */
    public static final long DEFAULT_TIMEOUT = 5 * 60L;
    public static final long LONG_TIMEOUT = 60 * 60L;

    private static final String UPGRADE_TASK_LOCK = "com.pelneto.accesslog.locks.UpgradeTaskLock";

    private final ClusterLockService clusterLockService;

    public AccessLogClusterLockService(ClusterLockService clusterLockService) {
        this.clusterLockService = clusterLockService;
    }

    public <T> T executeWithLock(String lockName, Supplier<T> supplier, long timeout) throws TimeoutException {
        try {
            Lock lock = clusterLockService.getLockForName(lockName);
            if (!lock.tryLock(timeout, TimeUnit.SECONDS)) {
                throw new TimeoutException("Timeout acquiring " + lockName + " lock");
            }
            return tryFinallyUnlock(supplier, lock);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            // Throwables.propagate rethrows the InterruptedException wrapped in a
            // RuntimeException, so this path does not reach the return below.
            Throwables.propagate(e);
        }
        return null;
    }

    public <T> T executeWithUpgradeLock(Supplier<T> supplier) throws TimeoutException {
        return executeWithLock(UPGRADE_TASK_LOCK, supplier, DEFAULT_TIMEOUT);
    }

    private <T> T tryFinallyUnlock(Supplier<T> supplier, Lock lock) {
        try {
            return supplier.get();
        } finally {
            // Unlocking in finally means a supplier that throws does not leave the cluster lock
            // held.
            lock.unlock();
            Thread.yield();
        }
    }
}
