package com.nortetix.fmkit.unicode;

/**
 * <p>
 * A simple class that models an assertion failure.
 * </p>
 */

public class Assert extends RuntimeException {
  public Assert(String info) {
    super("Assertion failed: " + info);
  }

  /**
   * Leaves the message null, without the "Assertion failed: " prefix.
   */
  public Assert() {
    super();
  }
}
