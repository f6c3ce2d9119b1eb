/*
 * Turns one AccessRecord into a String; the layout is left to each implementation.
 */
package com.pelneto.accesslog.common;

public interface AccessRecordFormatter {

    String format(AccessRecord accessRecord);
}
