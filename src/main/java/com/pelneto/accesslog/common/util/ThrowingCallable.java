package com.pelneto.accesslog.common.util;

/**
 * A Callable-style function whose call may throw any exception.
 */
public interface ThrowingCallable<T> {

    T call() throws Exception;
}
