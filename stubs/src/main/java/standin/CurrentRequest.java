// Stand-in for SAL's HttpContext: the request (javax or jakarta) that the host set for this thread.
package standin;

import com.atlassian.sal.api.web.context.HttpContext;

public class CurrentRequest implements HttpContext {
    private final ThreadLocal<Object> request = new ThreadLocal<>();

    /** Sets the current thread's request; null when the thread serves none. */
    public void set(Object currentRequest) {
        request.set(currentRequest);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getRequest() {
        return (T) request.get();
    }
}
