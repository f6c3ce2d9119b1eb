// Stand-in for SAL's TransactionTemplate: runs the callback in one JDBC transaction of H2ActiveObjects.
package standin;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class H2TransactionTemplate implements TransactionTemplate {
    private final H2ActiveObjects ao;

    public H2TransactionTemplate(H2ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Runs the callback on this thread in one transaction that the ActiveObjects calls join; a nested
     * call joins the outer one. Commits on return, rolls back and rethrows on an exception.
     */
    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return ao.executeInTransaction(action);
    }
}
