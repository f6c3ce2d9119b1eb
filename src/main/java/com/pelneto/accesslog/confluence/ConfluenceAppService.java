/*
 * Supplies the Confluence-specific values for the host-app abstraction: the application name and
 * the classpath location of the Velocity template for the log view.
 */
package com.pelneto.accesslog.confluence;

import com.pelneto.accesslog.HostAppService;

public class ConfluenceAppService implements HostAppService {

  @Override
  public String getViewVelocityPath() {
    return "/velocity/com/pelneto/accesslog/confluence/log.vm";
  }

  @Override
  public String getApplicationName() {
    return "Confluence";
  }

}
