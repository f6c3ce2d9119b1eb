// Stand-in for com.atlassian.upm.api.license.PluginLicenseManager (Atlassian UPM licensing API), with only the members this plug-in uses.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Gives the licence installed for this plug-in.
 */
public interface PluginLicenseManager {

    /** The plug-in's licence, or none when no licence is installed. */
    Option<PluginLicense> getLicense();
}
