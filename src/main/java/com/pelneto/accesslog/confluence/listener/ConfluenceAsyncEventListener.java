/*
 * Contract for handlers of the plugin's own asynchronous security and content events, one method
 * per event kind.
 */
package com.pelneto.accesslog.confluence.listener;

import com.pelneto.accesslog.confluence.listener.event.AsyncContentEvent;
import com.pelneto.accesslog.confluence.listener.event.AsyncSecurityEvent;

public interface ConfluenceAsyncEventListener {

    void onSecurityEvent(AsyncSecurityEvent asyncSecurityEvent);

    void onContentEvent(AsyncContentEvent asyncContentEvent);

}
