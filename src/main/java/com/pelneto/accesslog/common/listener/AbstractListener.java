/*
 * Ties a listener's registration with the event publisher to the Spring bean lifecycle:
 * afterPropertiesSet registers this instance once its properties are set, and destroy unregisters
 * it, so subclasses receive that publisher's events between those two calls.
 */
package com.pelneto.accesslog.common.listener;

import com.atlassian.event.api.EventPublisher;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Base class for listeners that should be automatically registered to Atlassian {@link EventPublisher}
 *
 */
public abstract class AbstractListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;

    public AbstractListener(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }
}
