// Stand-in for com.atlassian.upm.api.license.entity.LicenseError (Atlassian UPM licensing API), with only the constants used here.
package com.atlassian.upm.api.license.entity;

/**
 * Why a plug-in licence is not valid.
 */
public enum LicenseError {
    /** The licence has expired. */
    EXPIRED,
    /** The licence's type doesn't match the host's. */
    TYPE_MISMATCH,
    /** The host has more users than the licence allows. */
    USER_MISMATCH,
    /** The licence's maintenance ended before this plug-in version was released. */
    VERSION_MISMATCH
}
