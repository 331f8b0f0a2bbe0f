package com.nortetix.fmkit;

/**
 * Thrown when FileMaker refuses to run a script.
 */
public class FmScriptException extends FMException {
    public FmScriptException(short errorCode, String filename, String scriptName) {
        // Names both the script and the file, so the message shows which call failed.
        super(errorCode, "FileMaker error " + errorCode + " for script '" + scriptName + "' in file '" + filename + "'");
    }
}
