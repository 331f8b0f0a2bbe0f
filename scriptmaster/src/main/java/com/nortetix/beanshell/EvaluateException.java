package com.nortetix.beanshell;

/**
 * Thrown when a script or an external command fails.
 */
public class EvaluateException extends Exception {

	/**
	 * @param message what the script or command reported
	 * @param exitCode the exit code it ended with
	 */
	public EvaluateException(String message, int exitCode) {
		// The exit code comes first in the message, e.g. "Exit code 2: failed".
		super("Exit code " + exitCode + ": " + message);
	}
}
