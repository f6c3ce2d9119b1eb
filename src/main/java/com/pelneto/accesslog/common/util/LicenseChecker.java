/*
 * Checks the plugin license through the plugin license manager and turns any problem into a
 * localized message containing an HTML link. checkLicense picks a message-key suffix from the
 * license state. createErrorMessage adds the accesslog.license. prefix to that suffix, looks up
 * the resulting text as a format pattern, and fills it with the plugin name, optionally the app
 * name, and a purchase link. The link's text comes from the same key with .link.text appended.
 */
package com.pelneto.accesslog.common.util;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableList;

public class LicenseChecker {

    /**
     * Five minutes expressed in milliseconds, which is 300000.
     */
    public static final long LICENSE_CHECK_REPORT_INTERVAL_MILLIS = 5 * 60 * 1000L;

    private static final String LICENSE_PROPERTY_PREFIX = "accesslog.license.";
    private static final String LINK_TEXT_PROPERTY_SUFFIX = "link.text";

    private final PluginLicenseManager pluginLicenseManager;
    private final I18nResolver i18nResolver;

    public LicenseChecker(PluginLicenseManager pluginLicenseManager, I18nResolver i18nResolver) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.i18nResolver = i18nResolver;
    }

    public LicenseCheckResult checkLicense(){
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (!license.isDefined()) {
            return LicenseCheckResult.create(false, createErrorMessage("no.license"));
        }
        if (!license.get().isValid()) {
            String errorMessage = null;

            // If there is no error, or the error is one the switch does not handle, errorMessage
            // stays null and the generic invalid message below is used.
            if (license.get().getError().isDefined()) {
                switch ((LicenseError) license.get().getError().get()) {

                    case EXPIRED:
                        errorMessage = createErrorMessage("expired");
                        break;
                    case VERSION_MISMATCH:
                        errorMessage = createErrorMessage("support.expired.for.version");
                        break;
                    case TYPE_MISMATCH:
                        // The mismatch messages take the app name as an extra second argument.
                        errorMessage = createErrorMessageWithAppName("type.mismatch");
                        break;
                    case USER_MISMATCH:
                        errorMessage = createErrorMessageWithAppName("too.many.users");
                        break;
                }
            }
            if (errorMessage == null) {
                errorMessage = createErrorMessage("invalid");
            }
            return LicenseCheckResult.create(false, errorMessage);
        }
        return LicenseCheckResult.create(true);
    }

    private String createErrorMessage(String licensePropertySuffix) {
        return createErrorMessage(licensePropertySuffix, false);
    }

    private String createErrorMessageWithAppName(String licensePropertySuffix) {
        return createErrorMessage(licensePropertySuffix, true);
    }

    private String createErrorMessage(String licensePropertySuffix, boolean withAppName) {
        String licenseProperty = LICENSE_PROPERTY_PREFIX + licensePropertySuffix;
        // Arguments are passed by position. For accesslog.license.expired the pattern gets the
        // plugin name and then the link. For type.mismatch it gets the plugin name, the app name
        // and then the link. The pattern text therefore needs a matching number of %s
        // placeholders.
        return String.format(
                getPropertyText(licenseProperty),
                createParamForErrorMessage(licenseProperty, withAppName).toArray());
    }

    private ImmutableList<String> createParamForErrorMessage(String licenseProperty, boolean withAppName) {
        String pluginName = getPropertyText("accesslog.plugin.name");
        String appName = getPropertyText("app.name");
        String purchaseLink = getPropertyText("accesslog.purchase.link");
        ImmutableList.Builder<String> params = ImmutableList.builder();
        params.add(pluginName);
        if (withAppName) {
            params.add(appName);
        }
        // The link text is looked up under the message key plus .link.text, for example
        // accesslog.license.expired.link.text, while the purchase URL is the same for every
        // message.
        params.add(createHtmlLink(getPropertyText(licenseProperty + "." + LINK_TEXT_PROPERTY_SUFFIX), purchaseLink));
        return params.build();
    }

    private String getPropertyText(String propertyName) {
        return i18nResolver.getText(propertyName);
    }

    private static String createHtmlLink(String linkText, String linkUrl) {
        return String.format("<a href='%s'>%s</a>", linkUrl, linkText);
    }
}
