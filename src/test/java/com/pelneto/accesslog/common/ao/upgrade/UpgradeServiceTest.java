/*
 * Drives the upgrade service through one failing run and one retried run over an in-memory H2
 * database. The stored status queues two tasks by class name, and the second task throws on its
 * first run. The test checks that only the failed task stays queued, and that the next call
 * finishes it without running the first task again. A direct executor runs the upgrade on the
 * calling thread, so every effect is visible at the next assertion.
 */
package com.pelneto.accesslog.common.ao.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelneto.accesslog.common.data.SettingsEntity;
import com.pelneto.accesslog.common.util.AccessLogClusterLockService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import standin.H2ActiveObjects;
import standin.H2TransactionTemplate;
import standin.SimpleClusterLockService;

/** Runs first: UpgradeService's completed flag is static, and this test never lets it be set. */
@Order(0)
class UpgradeServiceTest {

    @Test
    void aFailedTaskStaysQueuedAndRunsAgainWithoutTheFinishedOnes() {
        H2ActiveObjects ao = new H2ActiveObjects(H2ActiveObjects.inMemory("upgrade-service"));
        ao.migrate(SettingsEntity.class);
        H2TransactionTemplate transactionTemplate = new H2TransactionTemplate(ao);
        List<String> runs = new ArrayList<>();
        UpgradeTask first = progress -> runs.add("first");
        UpgradeTask second = progress -> {
            runs.add("second");
            // The list holds two entries only on the first pass (first, second), so the task
            // throws once; on the retry it holds three and passes.
            if (runs.size() == 2) {
                throw new IllegalStateException("The database went away");
            }
        };
        UpgradeStatusDao upgradeStatus = new UpgradeStatusDao(ao, transactionTemplate);
        // Tasks are queued under their runtime class names, here the classes generated for the two
        // lambdas.
        upgradeStatus.save(new UpgradeStatus(List.of(first.getClass().getName(), second.getClass().getName())));
        UpgradeService service = new UpgradeService(ao, transactionTemplate,
                new AccessLogClusterLockService(new SimpleClusterLockService()),
                MoreExecutors.newDirectExecutorService(), new UpgradeTaskManager(first, second));

        assertFalse(service.isUpgradeCompleted());
        assertEquals(List.of(second.getClass().getName()), upgradeStatus.load().getQueued());
        assertFalse(upgradeStatus.load().isRunning());

        assertFalse(service.isUpgradeCompleted());
        assertNull(upgradeStatus.load());
        assertEquals(List.of("first", "second", "second"), runs);
    }
}
