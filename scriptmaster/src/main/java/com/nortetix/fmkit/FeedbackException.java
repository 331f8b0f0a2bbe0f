package com.nortetix.fmkit;

/**
 * An error whose message is meant for the user.
 */
public class FeedbackException extends Exception {
    /**
     * Keep the message readable by a user, as this class's contract requires.
     */
    public FeedbackException(String message) {
        super(message);
    }

    public FeedbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
