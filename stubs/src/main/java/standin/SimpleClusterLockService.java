// Stand-in for Beehive's ClusterLockService: one ReentrantLock per name, within this JVM.
package standin;

import com.atlassian.beehive.ClusterLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleClusterLockService implements ClusterLockService {
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    @Override
    public Lock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> new ReentrantLock());
    }
}
