// Stand-in for com.atlassian.sal.api.transaction.TransactionTemplate (Atlassian SAL API), with only the members this plug-in uses.
package com.atlassian.sal.api.transaction;

/**
 * Runs callbacks in a transaction.
 */
public interface TransactionTemplate {

    /**
     * Runs the callback synchronously, on the calling thread, inside one transaction (joining the
     * current one if there is any), and returns its result.
     */
    <T> T execute(TransactionCallback<T> action);
}
