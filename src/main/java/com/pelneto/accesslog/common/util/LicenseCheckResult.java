/*
 * An immutable pass/fail outcome of a license check together with its message; AutoValue generates
 * the implementation.
 */
package com.pelneto.accesslog.common.util;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class LicenseCheckResult {

    public static LicenseCheckResult create(boolean ok) {
        // A successful result carries an empty message rather than null.
        return create(ok, "");
    }

    public static LicenseCheckResult create(boolean ok, String message){
        return new AutoValue_LicenseCheckResult(ok, message);
    }

    public abstract boolean isOk();

    public abstract String getMessage();

    @Override
    public String toString() {
        // The message is shown only for a failure.
        return (isOk() ? "OK" : "Error: " + getMessage());
    }
}
