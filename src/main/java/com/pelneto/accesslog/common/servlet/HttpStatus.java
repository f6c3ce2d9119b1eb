package com.pelneto.accesslog.common.servlet;

/**
 * HTTP status codes the record parsers compare with.
 */
public enum HttpStatus {
    OK(200),
    MOVED_TEMPORARILY(302);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
