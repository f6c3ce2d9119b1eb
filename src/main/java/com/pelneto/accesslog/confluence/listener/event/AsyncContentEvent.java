/*
 * Carries one content-access event: the event name, a ConfluenceContentEntity, the client IP, the
 * user key and the action. The @AsynchronousPreferred annotation asks the Atlassian event system
 * to deliver it asynchronously where it can, so listeners may read it on another thread after the
 * request has ended.
 */
package com.pelneto.accesslog.confluence.listener.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.util.MoreObjects;

import javax.annotation.Nullable;

@AsynchronousPreferred
public class AsyncContentEvent {
    /**
     * Fields are set only in the constructor and there are no setters, so an instance does not
     * change after it is created.
     */
    private String eventName;
    private ConfluenceContentEntity confluenceContentEntity;
    private String ipAddress;
    private UserKey userKey;
    private Action action;

    public AsyncContentEvent(String eventName,
                             ConfluenceContentEntity confluenceContentEntity,
                             String ipAddress,
                             UserKey userKey,
                             Action action) {

        this.eventName = eventName;
        this.confluenceContentEntity = confluenceContentEntity;
        this.ipAddress = ipAddress;
        this.userKey = userKey;
        this.action = action;
    }

    public String getEventName() {
        return eventName;
    }

    public ConfluenceContentEntity getConfluenceContentEntity() {
        return confluenceContentEntity;
    }

    /**
     * May be null, because the constructor stores whatever it receives without checking it.
     */
    @Nullable
    public String getIpAddress() {
        return ipAddress;
    }

    @Nullable
    public UserKey getUserKey() {
        return userKey;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Lists all five fields in declaration order for logging.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("eventName", eventName)
                .add("confluenceContentEntity", confluenceContentEntity)
                .add("ipAddress", ipAddress)
                .add("userKey", userKey)
                .add("action", action)
                .toString();
    }
}
