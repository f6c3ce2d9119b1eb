// Stand-in for com.atlassian.sal.api.transaction.TransactionCallback (Atlassian SAL API).
package com.atlassian.sal.api.transaction;

/**
 * Work to run inside a transaction.
 *
 * @param <T> the result type
 */
@FunctionalInterface
public interface TransactionCallback<T> {

    /** Does the work and returns its result. */
    T doInTransaction();
}
