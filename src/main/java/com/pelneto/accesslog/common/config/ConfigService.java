package com.pelneto.accesslog.common.config;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.log4j.Level;

/**
 * Gives the current plug-in settings.
 */
public interface ConfigService {

    /**
     * Earlier versions stored the syslog severity as a log4j level value ({@link Level#FATAL_INT}
     * ...). This maps those values to the syslog severities (0 emergency ... 7 debug) used now, as
     * log4j's own {@code Level.getSyslogEquivalent()} does. No key is a valid new code (0-7), so a
     * stored key is always recognisable as an old value.
     */
    Map<Integer, Integer> OLD_TO_NEW_SEVERITY_MAP = ImmutableMap.<Integer, Integer>builder()
            .put(Level.FATAL_INT, 0)
            .put(Level.ERROR_INT, 3)
            .put(Level.WARN_INT, 4)
            .put(Level.INFO_INT, 6)
            .put(Level.DEBUG_INT, 7)
            .put(Level.TRACE_INT, 7)
            .build();

    Config getConfig();
}
