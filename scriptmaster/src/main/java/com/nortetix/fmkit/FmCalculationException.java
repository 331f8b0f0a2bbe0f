package com.nortetix.fmkit;

/**
 * Thrown when FileMaker refuses to evaluate a calculation.
 */
public class FmCalculationException extends FMException {
    public FmCalculationException(short errorCode) {
        // The message holds just the code; for example, 5 gives "FileMaker calculation error 5".
        super(errorCode, "FileMaker calculation error " + errorCode);
    }
}
