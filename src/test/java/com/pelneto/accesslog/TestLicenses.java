/*
 * Builds licence managers for tests that always report one licence, with its validity and error
 * fixed when it is created. Licence checks can then be driven through three cases: valid, invalid
 * with an error, and invalid without one.
 */
package com.pelneto.accesslog;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Licence managers for tests only: a valid licence, or an invalid one with or without an error. */
public final class TestLicenses {

    public static PluginLicenseManager valid() {
        return license(true, null);
    }

    public static PluginLicenseManager invalid(LicenseError error) {
        return license(false, error);
    }

    private static PluginLicenseManager license(boolean valid, LicenseError error) {
        PluginLicense license = new PluginLicense() {
            @Override
            public boolean isValid() {
                return valid;
            }

            @Override
            public Option<LicenseError> getError() {
                // A null error becomes an empty option, which is how the invalid licence with no
                // error is produced.
                return error == null ? Option.none() : Option.some(error);
            }
        };
        return () -> Option.some(license);
    }

    private TestLicenses() {
    }
}
