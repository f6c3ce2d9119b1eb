// Stand-in for com.atlassian.event.api.EventPublisher (Atlassian Event API), with only the members this plug-in uses.
package com.atlassian.event.api;

/**
 * The event bus. Registered objects receive events through their {@link EventListener} methods.
 */
public interface EventPublisher {

    /** Delivers the event to every registered handler whose parameter type it is an instance of. */
    void publish(Object event);

    /** Registers the {@link EventListener} methods of the listener. */
    void register(Object listener);

    /** Unregisters the listener; it receives no further events. */
    void unregister(Object listener);
}
