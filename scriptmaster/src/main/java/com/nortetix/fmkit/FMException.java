package com.nortetix.fmkit;

/**
 * An error that goes back to FileMaker as a FileMaker error code.
 */
public class FMException extends Exception {
    /**
     * The code handed back to FileMaker, kept apart from the message text.
     */
    private final short errorCode;

    /**
     * The code and the message are fixed at construction and cannot change later.
     */
    public FMException(short errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Returns the FileMaker error code of this error.
     */
    public short getErrorCode() {
        return errorCode;
    }
}
