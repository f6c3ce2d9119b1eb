// Stand-in for com.atlassian.upm.api.license.entity.PluginLicense (Atlassian UPM licensing API), with only the members this plug-in uses.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * An installed plug-in licence.
 */
public interface PluginLicense {

    /** Whether the licence may be used now. */
    boolean isValid();

    /** Why the licence is not valid, or none when it is valid. */
    Option<LicenseError> getError();
}
