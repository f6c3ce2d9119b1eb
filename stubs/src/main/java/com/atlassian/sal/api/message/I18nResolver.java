// Stand-in for com.atlassian.sal.api.message.I18nResolver (Atlassian SAL API), with only the members this plug-in uses.
package com.atlassian.sal.api.message;

/**
 * Looks up the plug-in's localized texts.
 */
public interface I18nResolver {

    /** The text for the key, or the key itself when it has no text. */
    String getText(String key);
}
