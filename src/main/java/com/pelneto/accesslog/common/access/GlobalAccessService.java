/*
 * Single yes/no check of whether access is currently allowed.
 */
package com.pelneto.accesslog.common.access;

public interface GlobalAccessService {
    boolean isAccessible();
}
