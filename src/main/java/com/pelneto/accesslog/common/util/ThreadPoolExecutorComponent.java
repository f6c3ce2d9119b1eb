/*
 * A fixed pool of three threads fed by an unbounded LinkedBlockingQueue and tied to the Spring
 * bean lifecycle. When the container destroys the bean, shutdownNow interrupts running tasks and
 * drops queued ones without waiting.
 */
package com.pelneto.accesslog.common.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;

public class ThreadPoolExecutorComponent extends ThreadPoolExecutor implements DisposableBean {

    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 3;
    /**
     * The keep-alive applies only to threads above the core size. With core equal to max, there
     * are none unless core timeout is enabled.
     */
    private static final long KEEP_ALIVE_TIME = 5;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MINUTES;

    public ThreadPoolExecutorComponent() {
        super(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            new LinkedBlockingQueue<>());
    }

    @Override
    public void destroy() throws Exception {
        // The list of queued tasks returned by shutdownNow is discarded, so those tasks never run.
        shutdownNow();
    }
}
