/*
 * Turns Confluence's synchronous login, logout, failed-login, comment, page, blog post and
 * attachment events into AsyncSecurityEvent and AsyncContentEvent objects, and publishes them
 * through the injected EventPublisher. Security events copy the username, remote IP and timestamp
 * from the Confluence event. Content events instead take the IP from IpResolver and the user key
 * from the thread that fires the event, so both are captured before any asynchronous handling.
 * Cookie ("remember me") logins are throttled per username through a shared map of last-tracked
 * times, which is pruned from the security handlers at most every five minutes and again after
 * each tracked cookie login. Draft page and blog post removals, and attachment updates whose new
 * and old attachments are equal, are not published.
 */
package com.pelneto.accesslog.confluence.listener;

import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRestoreEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentVersionRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageChildrenReorderEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.event.events.security.LoginFailedEvent;
import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.confluence.event.events.security.SecurityEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.listener.AbstractListener;
import com.pelneto.accesslog.common.servlet.IpResolver;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.confluence.listener.event.AsyncContentEvent;
import com.pelneto.accesslog.confluence.listener.event.AsyncSecurityEvent;
import com.pelneto.accesslog.confluence.listener.event.ConfluenceContentEntity;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * The throttling map and cleanup timestamp are instance fields, not static, so each listener
 * instance keeps its own cookie-login history; the publisher passed in is both handed to the
 * superclass and kept for publishing.
 */
public class ConfluenceSyncEventListenerImpl extends AbstractListener implements ConfluenceSyncEventListener {
    private static final FormattingLogger log = FormattingLogger.getLogger(ConfluenceSyncEventListenerImpl.class);

    public static final String EVENT_NAME_ATTACHMENT_TRASHED = "attachment trashed";
    public static final String EVENT_NAME_ATTACHMENT_RESTORED = "attachment restored";
    public static final String EVENT_NAME_ATTACHMENT_REMOVED = "attachment removed";

    /**
     * Suppression window in milliseconds: a cookie login for a username is dropped if it comes at
     * most 5000 ms after that username's last tracked cookie login, so 5000 ms exactly is still
     * dropped and 5001 ms is tracked.
     */
    public static final long LOGIN_WITH_REMEMBER_ME_COOKIE_TRACKING_INTERVAL = 5000L;
    /**
     * 5 * 60000 = 300000 ms, the minimum gap between pruning passes started from the login, logout
     * and failed-login handlers.
     */
    public static final long LAST_LOGIN_WITH_REMEMBER_ME_COOKIE_MAP_CLEAN_INTERVAL = 5 * 60000L;

    /**
     * Maps username to the millisecond time of its last tracked cookie login. It is a
     * ConcurrentHashMap because the unsynchronized gate in the no-argument cleanup reads it while
     * synchronized methods change it.
     */
    private Map<String, Long> lastLoginViaRememberMeCookieUserTime = new ConcurrentHashMap<String, Long>();
    /**
     * Time of the last gated pruning pass; it starts at 0, so the first check passes as soon as
     * the map holds any entry.
     */
    private AtomicLong lastLoginViaRememberMeCookieUserTimeMapLastCleanupTime = new AtomicLong();

    private final EventPublisher eventPublisher;
    private final IpResolver ipResolver;

    public ConfluenceSyncEventListenerImpl(EventPublisher listenerEventPublisher, IpResolver ipResolver) {
        super(listenerEventPublisher);
        this.eventPublisher = listenerEventPublisher;
        this.ipResolver = ipResolver;
    }

    @Override
    @EventListener
    public void onLoginEvent(LoginEvent loginEvent) {
        // Pruning is attempted on every login, whatever its source, before the throttling check
        // adds a new entry.
        cleanLastLoginViaRememberMeCookieUserTimeMapByTimeInterval();
        // Only cookie-sourced logins are throttled; other sources are always published. Calling
        // equals on the literal also copes with a null login source.
        if ("cookie".equals(loginEvent.getLoginSource())) {
            // Example: tracked at t=1000, another cookie login at t=4000 gives 3000 <= 5000, so
            // nothing is published.
            if (!shouldLoginWithRememberCookieBeTracked(loginEvent)) {
                return;
            }
        }
        // Reached for non-cookie logins and for cookie logins that passed the throttle.
        publishSecurityEvent(loginEvent, AsyncSecurityEvent.SecurityEventType.LOGIN);
    }

    /**
     * Gated pruning: it returns early when the map is empty or when fewer than 300000 ms have
     * passed since the last pass, and otherwise records the new pass time before pruning. Two
     * threads may both pass the gate, but the pruning itself is synchronized. Any exception is
     * logged and swallowed, so a pruning failure does not stop the caller from publishing its
     * security event.
     */
    private void cleanLastLoginViaRememberMeCookieUserTimeMapByTimeInterval() {
        try {
            if (lastLoginViaRememberMeCookieUserTime.isEmpty()) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastLoginViaRememberMeCookieUserTimeMapLastCleanupTime.get()) < LAST_LOGIN_WITH_REMEMBER_ME_COOKIE_MAP_CLEAN_INTERVAL) {
                return;
            }
            lastLoginViaRememberMeCookieUserTimeMapLastCleanupTime.set(currentTime);
            cleanLastLoginViaRememberMeCookieUserTimeMapByTimeInterval(currentTime);
        } catch (Exception e) {
            log.getLogger().error(e, e);
        }
    }

    /**
     * Synchronized so that the check and the put act as one step per instance. A suppressed login
     * does not refresh the stored time, so the window runs from the last tracked login, not the
     * last attempt. Example: tracked at 1000, suppressed at 4000, then at 7000 the gap is 6000 >
     * 5000, so 7000 is stored and true is returned. A null username would make the
     * ConcurrentHashMap calls throw NullPointerException.
     */
    public synchronized boolean shouldLoginWithRememberCookieBeTracked(LoginEvent loginEvent) {
        String currentUsername = loginEvent.getUsername();
        long currentTimeMillis = System.currentTimeMillis();
        if (lastLoginViaRememberMeCookieUserTime.containsKey(currentUsername)) {
            if ((currentTimeMillis - lastLoginViaRememberMeCookieUserTime.get(currentUsername)) <= LOGIN_WITH_REMEMBER_ME_COOKIE_TRACKING_INTERVAL) {
                return false;
            }
        }
        lastLoginViaRememberMeCookieUserTime.put(currentUsername, currentTimeMillis);
        // Prunes on every tracked cookie login, ignoring the five-minute gate and leaving the
        // last-cleanup time unchanged.
        cleanLastLoginViaRememberMeCookieUserTimeMapByTimeInterval(currentTimeMillis);
        return true;
    }

    /**
     * Drops entries older than the 5000 ms window; such entries can no longer suppress a login. An
     * entry exactly 5000 ms old is kept, matching the inclusive check in
     * shouldLoginWithRememberCookieBeTracked.
     */
    private synchronized void cleanLastLoginViaRememberMeCookieUserTimeMapByTimeInterval(long currentTimeMillis) {
        Iterator<Map.Entry<String, Long>> entryIterator = lastLoginViaRememberMeCookieUserTime.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, Long> entry = entryIterator.next();
            if ((currentTimeMillis - entry.getValue()) > LOGIN_WITH_REMEMBER_ME_COOKIE_TRACKING_INTERVAL) {
                entryIterator.remove();
            }
        }
    }

    @Override
    @EventListener
    public void onLogoutEvent(LogoutEvent logoutEvent) {
        // Logouts also give the throttling map a chance to be pruned; logouts themselves are never
        // throttled.
        cleanLastLoginViaRememberMeCookieUserTimeMapByTimeInterval();
        publishSecurityEvent(logoutEvent, AsyncSecurityEvent.SecurityEventType.LOGOUT);
    }

    @Override
    @EventListener
    public void onLoginFailedEvent(LoginFailedEvent loginFailedEvent) {
        // Failed logins prune the map too, but are always published and never recorded in it.
        cleanLastLoginViaRememberMeCookieUserTimeMapByTimeInterval();
        publishSecurityEvent(loginFailedEvent, AsyncSecurityEvent.SecurityEventType.LOGIN_FAILED);
    }

    /**
     * The username, remote IP and timestamp all come from the Confluence event itself, not from
     * IpResolver or the thread-local user.
     */
    private void publishSecurityEvent(SecurityEvent securityEvent, AsyncSecurityEvent.SecurityEventType securityEventType) {
        eventPublisher.publish(new AsyncSecurityEvent(securityEventType, securityEvent.getUsername(), securityEvent.getRemoteIP(), securityEvent.getTimestamp()));
    }
//--------------------Comment Event-------------------------------------------------------

    @Override
    @EventListener
    public void onCommentCreateEvent(CommentCreateEvent commentCreateEvent) {
        // Content events take the IP and user key from the thread that fires the event; either may
        // be null, for example when no user is authenticated.
        eventPublisher.publish(new AsyncContentEvent("comment created", new ConfluenceContentEntity(commentCreateEvent.getComment()), currentUserIp(), currentUserKey(), Action.CREATE));
    }

    @Override
    @EventListener
    public void onCommentUpdateEvent(CommentUpdateEvent commentUpdateEvent) {
        eventPublisher.publish(new AsyncContentEvent("comment updated", new ConfluenceContentEntity(commentUpdateEvent.getComment()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onCommentRemoveEvent(CommentRemoveEvent commentRemoveEvent) {
        eventPublisher.publish(new AsyncContentEvent("comment removed", new ConfluenceContentEntity(commentRemoveEvent.getComment()), currentUserIp(), currentUserKey(), Action.DELETE));
    }
//--------------------Comment Event-------------------------------------------------------

    @Override
    @EventListener
    public void onPageCreateEvent(PageCreateEvent pageCreateEvent) {
        eventPublisher.publish(new AsyncContentEvent("page created", new ConfluenceContentEntity(pageCreateEvent.getPage()), currentUserIp(), currentUserKey(), Action.CREATE));
    }

    @Override
    @EventListener
    public void onPageViewEvent(PageViewEvent pageViewEvent) {
        // Page views map to Action.VIEW; creation, change and removal map to CREATE, UPDATE and
        // DELETE.
        eventPublisher.publish(new AsyncContentEvent("page viewed", new ConfluenceContentEntity(pageViewEvent.getPage()), currentUserIp(), currentUserKey(), Action.VIEW));
    }

    @Override
    @EventListener
    public void onPageUpdateEvent(PageUpdateEvent pageUpdateEvent) {
        eventPublisher.publish(new AsyncContentEvent("page updated", new ConfluenceContentEntity(pageUpdateEvent.getPage()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onPageTrashedEvent(PageTrashedEvent pageTrashedEvent) {
        // Trashing is reported as UPDATE, not DELETE; only permanent removal below uses DELETE.
        // Restore, move and reorder are also UPDATE, and the event name string tells them apart.
        eventPublisher.publish(new AsyncContentEvent("page trashed", new ConfluenceContentEntity(pageTrashedEvent.getPage()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onPageRestoreEvent(PageRestoreEvent pageRestoreEvent) {
        eventPublisher.publish(new AsyncContentEvent("page restored", new ConfluenceContentEntity(pageRestoreEvent.getPage()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onPageMoveEvent(PageMoveEvent pageMoveEvent) {
        eventPublisher.publish(new AsyncContentEvent("page moved", new ConfluenceContentEntity(pageMoveEvent.getPage()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onPageChildrenReorderEvent(PageChildrenReorderEvent pageChildrenReorderEvent) {
        // The entity is the parent page whose children were reordered, since it is built from
        // getPage().
        eventPublisher.publish(new AsyncContentEvent("page children reordered", new ConfluenceContentEntity(pageChildrenReorderEvent.getPage()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onPageRemoveEvent(PageRemoveEvent pageRemoveEvent) {
        // removal of drafts is not tracked
        if (pageRemoveEvent.getPage().isDraft()) {
            return;
        }
        eventPublisher.publish(new AsyncContentEvent("page removed", new ConfluenceContentEntity(pageRemoveEvent.getPage()), currentUserIp(), currentUserKey(), Action.DELETE));
    }
//--------------------Page Event-------------------------------------------------------

    @Override
    @EventListener
    public void onBlogPostCreateEvent(BlogPostCreateEvent blogPostCreateEvent) {
        // Blog posts follow the same mapping as pages: create is CREATE, view is VIEW, trash,
        // restore and move are UPDATE, and removal is DELETE.
        eventPublisher.publish(new AsyncContentEvent("blog post created", new ConfluenceContentEntity(blogPostCreateEvent.getBlogPost()), currentUserIp(), currentUserKey(), Action.CREATE));
    }

    @Override
    @EventListener
    public void onBlogPostViewEvent(BlogPostViewEvent blogPostViewEvent) {
        eventPublisher.publish(new AsyncContentEvent("blog post viewed", new ConfluenceContentEntity(blogPostViewEvent.getBlogPost()), currentUserIp(), currentUserKey(), Action.VIEW));
    }

    @Override
    @EventListener
    public void onBlogPostUpdateEvent(BlogPostUpdateEvent blogPostUpdateEvent) {
        eventPublisher.publish(new AsyncContentEvent("blog post updated", new ConfluenceContentEntity(blogPostUpdateEvent.getBlogPost()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onBlogPostTrashedEvent(BlogPostTrashedEvent blogPostTrashedEvent) {
        eventPublisher.publish(new AsyncContentEvent("blog post trashed", new ConfluenceContentEntity(blogPostTrashedEvent.getBlogPost()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onBlogPostRestoreEvent(BlogPostRestoreEvent blogPostRestoreEvent) {
        eventPublisher.publish(new AsyncContentEvent("blog post restored", new ConfluenceContentEntity(blogPostRestoreEvent.getBlogPost()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onBlogPostMovedEvent(BlogPostMovedEvent blogPostMovedEvent) {
        eventPublisher.publish(new AsyncContentEvent("blog post moved", new ConfluenceContentEntity(blogPostMovedEvent.getBlogPost()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onBlogPostRemoveEvent(BlogPostRemoveEvent blogPostRemoveEvent) {
        // removal of drafts is not tracked
        if (blogPostRemoveEvent.getBlogPost().isDraft()) {
            return;
        }
        eventPublisher.publish(new AsyncContentEvent("blog post removed", new ConfluenceContentEntity(blogPostRemoveEvent.getBlogPost()), currentUserIp(), currentUserKey(), Action.DELETE));
    }
//--------------------BlogPost Event -------------------------------------------------------

    @Override
    @EventListener
    public void onGeneralAttachmentCreateEvent(GeneralAttachmentCreateEvent generalAttachmentCreateEvent) {
        // Attachment entities are built from the attachment carried by each event.
        eventPublisher.publish(new AsyncContentEvent("attachment created", new ConfluenceContentEntity(generalAttachmentCreateEvent.getAttachment()), currentUserIp(), currentUserKey(), Action.CREATE));
    }

    @Override
    @EventListener
    public void onGeneralAttachmentUpdateEvent(GeneralAttachmentUpdateEvent generalAttachmentUpdateEvent) {
        // skip updates where old and new attachment are equal
        if (generalAttachmentUpdateEvent.getNew().equals(generalAttachmentUpdateEvent.getOld())) {
            return;
        }
        // Reached only when new and old differ. The entity is built from getAttachment(), not from
        // getNew() or getOld().
        eventPublisher.publish(new AsyncContentEvent("attachment updated", new ConfluenceContentEntity(generalAttachmentUpdateEvent.getAttachment()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onAttachmentTrashedEvent(AttachmentTrashedEvent attachmentTrashedEvent) {
        // As with pages, trashing an attachment is UPDATE, not DELETE.
        eventPublisher.publish(new AsyncContentEvent("attachment trashed", new ConfluenceContentEntity(attachmentTrashedEvent.getAttachment()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }

    @Override
    @EventListener
    public void onGeneralAttachmentRemoveEvent(GeneralAttachmentRemoveEvent generalAttachmentRemoveEvent) {
        // Removal of the whole attachment; the version-removal handler below also uses DELETE, and
        // only the event name tells them apart.
        eventPublisher.publish(new AsyncContentEvent("attachment removed", new ConfluenceContentEntity(generalAttachmentRemoveEvent.getAttachment()), currentUserIp(), currentUserKey(), Action.DELETE));
    }

    @Override
    @EventListener
    public void onGeneralAttachmentVersionRemoveEvent(GeneralAttachmentVersionRemoveEvent generalAttachmentVersionRemoveEvent) {
        // Removing a single version is reported as DELETE on the attachment entity, with no
        // version detail beyond the name "attachment version removed".
        eventPublisher.publish(new AsyncContentEvent("attachment version removed", new ConfluenceContentEntity(generalAttachmentVersionRemoveEvent.getAttachment()), currentUserIp(), currentUserKey(), Action.DELETE));
    }

    @Override
    @EventListener
    public void onGeneralAttachmentRestoreEvent(GeneralAttachmentRestoreEvent generalAttachmentRestoreEvent) {
        // Restoring an attachment is UPDATE, mirroring the trash handler.
        eventPublisher.publish(new AsyncContentEvent("attachment restored", new ConfluenceContentEntity(generalAttachmentRestoreEvent.getAttachment()), currentUserIp(), currentUserKey(), Action.UPDATE));
    }
//--------------------Attachments Event------------------------------------------------------

    @Nullable
    private String currentUserIp() {
        // Delegates to IpResolver; the result may be null, and it is passed into the content event
        // unchanged.
        return ipResolver.getCurrentIp();
    }

    @Nullable
    private UserKey currentUserKey() {
        // AuthenticatedUserThreadLocal holds the user bound to the current request thread; it is
        // null for anonymous access, which yields a null key.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return confluenceUser != null ? confluenceUser.getKey() : null;
    }

}
