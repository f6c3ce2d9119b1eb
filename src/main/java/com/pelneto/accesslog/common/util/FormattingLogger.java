package com.pelneto.accesslog.common.util;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Printf-style logging over a log4j 1.2 logger (reload4j).
 *
 * <ul>
 *     <li>A message without arguments is logged as it is. It is not run through
 *     {@link String#format}, so a {@code %} in it (a key, a path, a display name) is harmless.</li>
 *     <li>A message with arguments is formatted with {@link String#format} ({@code %s}, {@code %d}, ...).
 *     Extra arguments are ignored. If the format does not fit the arguments, the text is logged as
 *     it is with the arguments appended, rather than throwing from the logging call.</li>
 *     <li>A trailing {@link Throwable} argument is also logged as the cause, with its stack trace.</li>
 *     <li>Nothing is formatted when the level is disabled.</li>
 * </ul>
 */
public final class FormattingLogger {

    /**
     * Passed to log4j so that location information (class, line) names the caller, not this class.
     */
    private static final String FQCN = FormattingLogger.class.getName();

    private final Logger logger;

    private FormattingLogger(Logger logger) {
        this.logger = logger;
    }

    public static FormattingLogger getLogger(Class<?> clazz) {
        return new FormattingLogger(Logger.getLogger(clazz));
    }

    /**
     * The underlying log4j logger, for calls this wrapper does not offer.
     */
    public Logger getLogger() {
        return logger;
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, null, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARN, null, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.ERROR, null, format, args);
    }

    public void error(Throwable t, String format, Object... args) {
        log(Level.ERROR, t, format, args);
    }

    /**
     * Logs the throwable's own message (its {@code toString()}) with its stack trace.
     */
    public void error(Throwable t) {
        if (logger.isEnabledFor(Level.ERROR)) {
            logger.log(FQCN, Level.ERROR, String.valueOf(t), t);
        }
    }

    private void log(Level level, Throwable cause, String format, Object[] args) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        Throwable t = cause;
        if (t == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        logger.log(FQCN, level, format(format, args), t);
    }

    static String format(String format, Object[] args) {
        if (format == null) {
            return args == null || args.length == 0 ? "null" : "null " + Arrays.deepToString(args);
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.ROOT, format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.deepToString(args);
        }
    }
}
