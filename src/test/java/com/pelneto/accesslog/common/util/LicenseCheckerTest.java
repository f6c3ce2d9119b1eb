/*
 * Checks the licence checker against each licence state. A valid licence passes. No licence, an
 * expired licence, a type mismatch, a user-count mismatch and an invalid licence with no error
 * each get their own message, read from the properties file and followed by the same link.
 */
package com.pelneto.accesslog.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.util.Option;
import com.pelneto.accesslog.TestLicenses;

import org.junit.jupiter.api.Test;

import standin.PropertiesI18nResolver;

class LicenseCheckerTest {
    /**
     * Every message ends with this link, each with its own link text.
     */
    private static final String LINK = "<a href='/confluence/plugins/servlet/upm'>";

    private static LicenseCheckResult check(PluginLicenseManager licenseManager) {
        return new LicenseChecker(licenseManager, new PropertiesI18nResolver("/i18n/accesslog.properties")).checkLicense();
    }

    @Test
    void validLicencePasses() {
        assertTrue(check(TestLicenses.valid()).isOk());
    }

    @Test
    void eachLicenceStateHasItsMessage() {
        // Option::none serves as a licence manager that has no licence at all.
        assertEquals("Access log has no licence. " + LINK + "Get a licence</a>", check(Option::none).getMessage());
        assertEquals("The licence of Access log has expired. " + LINK + "Renew the licence</a>",
                check(TestLicenses.invalid(LicenseError.EXPIRED)).getMessage());
        assertEquals("The licence of Access log does not match the licence type of Confluence. " + LINK
                + "Manage the licence</a>", check(TestLicenses.invalid(LicenseError.TYPE_MISMATCH)).getMessage());
        assertEquals("The licence of Access log covers fewer users than Confluence has. " + LINK
                + "Upgrade the licence</a>", check(TestLicenses.invalid(LicenseError.USER_MISMATCH)).getMessage());
        // A licence that is invalid without an error falls back to the general message.
        assertEquals("The licence of Access log is invalid. " + LINK + "Manage the licence</a>",
                check(TestLicenses.invalid(null)).getMessage());
    }
}
