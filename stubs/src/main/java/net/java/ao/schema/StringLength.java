// Stand-in for net.java.ao.schema.StringLength (Atlassian ActiveObjects).
package net.java.ao.schema;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the length of a string column, on its getter or its setter. {@link #UNLIMITED} makes it a
 * CLOB-like column of unlimited length.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {

    /** The value that asks for a column of unlimited length. */
    int UNLIMITED = -1;

    /** The maximum length in characters, or {@link #UNLIMITED}. */
    int value();
}
