/*
 * Describes the host application: its name and a Velocity view path.
 */
package com.pelneto.accesslog;

public interface HostAppService {
    String getViewVelocityPath();
    String getApplicationName();
}
