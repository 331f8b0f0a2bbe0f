package com.nortetix.fmkit;

/**
 *  An invalid clipboard exception, thrown when a clipboard does not contain
 *  valid values.
 *  
 */
public class InvalidClipboardException extends Exception {
    /**
     * The cause keeps the underlying failure from reading the clipboard.
     */
    public InvalidClipboardException(String message, Throwable cause) {
        super(message, cause);
    }
    public InvalidClipboardException(String message) {
        super(message);
    }
}
