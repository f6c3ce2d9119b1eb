package com.pelneto.accesslog.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.annotation.Nullable;

/**
 * File helpers for the access-log file.
 */
public class FileUtils {

    private static final FormattingLogger log = FormattingLogger.getLogger(FileUtils.class);

    /**
     * Serialises appends from this plug-in (filter pool and event-listener threads) so that lines
     * are never interleaved.
     */
    private static final Object WRITE_LOCK = new Object();

    public FileUtils() {
    }

    /**
     * Makes sure the file can be used as the log file: creates the missing parent directories and
     * the file itself, then checks that it is a regular, writable file.
     *
     * @return false for a blank or invalid path, or when the file cannot be created or written
     */
    public boolean initFile(@Nullable String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            return false;
        }
        try {
            Path path = Paths.get(filePath.trim()).toAbsolutePath();
            Path parent = path.getParent();
            if (parent != null && !Files.isDirectory(parent)) {
                Files.createDirectories(parent);
            }
            if (!Files.exists(path)) {
                Files.createFile(path);
            }
            return Files.isRegularFile(path) && Files.isWritable(path);
        } catch (InvalidPathException | IOException | SecurityException | UnsupportedOperationException e) {
            log.warn("Cannot use log file path %s: %s", filePath, e);
            return false;
        }
    }

    /**
     * Appends the text (UTF-8) to the file, creating the file if it does not exist.
     */
    public static void writeToFile(String text, Path path) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        synchronized (WRITE_LOCK) {
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        }
    }
}
