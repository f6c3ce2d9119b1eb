// Stand-in for com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed (Confluence compat library).
package com.atlassian.confluence.compat.api.service.accessmode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that may run while Confluence is in read-only mode. A marker only.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ReadOnlyAccessAllowed {
}
