/*
 * Declares one handler per Confluence event class received synchronously. It covers login, logout
 * and failed login, and comment create, update and remove. It covers the page and blog post
 * lifecycle, meaning create, view, update, trash, restore, move and remove, plus reordering of
 * page children. It also covers attachment create, update, trash, restore, remove and version
 * removal. ConfluenceAsyncEventListener, by contrast, receives the plugin's own AsyncSecurityEvent
 * and AsyncContentEvent types rather than Confluence event classes.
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

public interface ConfluenceSyncEventListener {

    /**
     * The security handlers match the LOGIN, LOGOUT and LOGIN_FAILED cases that
     * ConfluenceAsyncEventListenerImpl turns into actions.
     */
    void onLoginEvent(LoginEvent loginEvent);

    void onLogoutEvent(LogoutEvent logoutEvent);

    void onLoginFailedEvent(LoginFailedEvent loginFailedEvent);

    /**
     * Comments have create, update and remove handlers only; no view, trash or restore handler is
     * declared for them.
     */
    void onCommentCreateEvent(CommentCreateEvent commentCreateEvent);

    void onCommentUpdateEvent(CommentUpdateEvent commentUpdateEvent);

    void onCommentRemoveEvent(CommentRemoveEvent commentRemoveEvent);

    /**
     * Page handlers keep trash and remove as separate events, and likewise move and child
     * reordering.
     */
    void onPageCreateEvent(PageCreateEvent pageCreateEvent);

    void onPageViewEvent(PageViewEvent pageViewEvent);

    void onPageUpdateEvent(PageUpdateEvent pageUpdateEvent);

    void onPageTrashedEvent(PageTrashedEvent pageTrashedEvent);

    void onPageRestoreEvent(PageRestoreEvent pageRestoreEvent);

    void onPageMoveEvent(PageMoveEvent pageMoveEvent);

    void onPageChildrenReorderEvent(PageChildrenReorderEvent pageChildrenReorderEvent);

    void onPageRemoveEvent(PageRemoveEvent pageRemoveEvent);

    /**
     * Blog post handlers mirror the page ones except that there is no child-reorder handler, and
     * the move event class is BlogPostMovedEvent.
     */
    void onBlogPostCreateEvent(BlogPostCreateEvent blogPostCreateEvent);

    void onBlogPostViewEvent(BlogPostViewEvent blogPostViewEvent);

    void onBlogPostUpdateEvent(BlogPostUpdateEvent blogPostUpdateEvent);

    void onBlogPostTrashedEvent(BlogPostTrashedEvent blogPostTrashedEvent);

    void onBlogPostRestoreEvent(BlogPostRestoreEvent blogPostRestoreEvent);

    void onBlogPostMovedEvent(BlogPostMovedEvent blogPostMovedEvent);

    void onBlogPostRemoveEvent(BlogPostRemoveEvent blogPostRemoveEvent);

    /**
     * Attachment handlers take the General event classes except for trashing, which takes
     * AttachmentTrashedEvent.
     */
    void onGeneralAttachmentCreateEvent(GeneralAttachmentCreateEvent generalAttachmentCreateEvent);

    void onGeneralAttachmentUpdateEvent(GeneralAttachmentUpdateEvent generalAttachmentUpdateEvent);

    void onAttachmentTrashedEvent(AttachmentTrashedEvent attachmentTrashedEvent);

    void onGeneralAttachmentRestoreEvent(GeneralAttachmentRestoreEvent generalAttachmentRestoreEvent);

    void onGeneralAttachmentRemoveEvent(GeneralAttachmentRemoveEvent generalAttachmentRemoveEvent);

    /**
     * Removal of a single attachment version has its own handler, apart from removal of the whole
     * attachment.
     */
    void onGeneralAttachmentVersionRemoveEvent(GeneralAttachmentVersionRemoveEvent generalAttachmentVersionRemoveEvent);

}
