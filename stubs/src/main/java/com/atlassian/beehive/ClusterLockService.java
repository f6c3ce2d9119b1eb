// Stand-in for com.atlassian.beehive.ClusterLockService (Atlassian Beehive API), with only the members this plug-in uses.
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/**
 * Hands out cluster-wide locks by name. (In Beehive the result is a ClusterLock, which is a Lock.)
 */
public interface ClusterLockService {

    /** The lock with this name; the same name always gives the same lock. */
    Lock getLockForName(String lockName);
}
