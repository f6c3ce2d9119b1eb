/*
 * Base for listeners whose handlers wrap their work in processEvent, which runs it directly on the
 * calling thread and logs any Exception with the event name instead of letting it reach the
 * caller.
 */
package com.pelneto.accesslog.common.listener;

import com.atlassian.event.api.EventPublisher;
import com.pelneto.accesslog.common.util.FormattingLogger;

/**
 * Same as {@link AbstractListener}, but runs event processing and logs its errors.
 *
 */
public abstract class AbstractAsyncListener extends AbstractListener {
    private static final FormattingLogger log = FormattingLogger.getLogger(AbstractAsyncListener.class);

    public AbstractAsyncListener(EventPublisher eventPublisher) {
        super(eventPublisher);
    }

    /**
     * Throwables that are not Exceptions, such as Error subclasses, are not caught and still
     * propagate.
     */
    protected void processEvent(String eventName, Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            log.error(e, "Event %s can't be processed due to error %s.", eventName, e);
        }
    }
}
