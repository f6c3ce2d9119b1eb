// Stand-in for com.atlassian.user.EntityException (Atlassian User library).
package com.atlassian.user;

/**
 * A failure of a user-directory operation, such as a user search. Checked.
 */
public class EntityException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntityException(String message) {
        super(message);
    }

    public EntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
