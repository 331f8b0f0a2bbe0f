/*
 * Static helpers that print values to standard output only while a shared flag is on; every out
 * overload returns at once when it is off. The msg overloads print a prefix, then the value or the
 * array dump, and each array dump ends with a newline.
 */
package com.nortetix.fmkit.unicode;

/** ********
 * A collection of debugging tools to assist with transcoder and plugin
 * debugging. Output from the out methods is suppressed unless the
 * Debug.set(true) method is called.
 * *************
 */

public class Debug {
  /**
   * Shared by every caller in the process and false by default, so output stays silent until
   * set(true) is called.
   */
  static boolean debug = false;

  public static void set(boolean b) {
    debug = b;
  }

  public static void out(char[] value) {
    out(value, 0);
  }

  public static void out(char[] value, int iStart) {
    if (debug == false)
      return;
    for (int i = iStart; i < value.length; i++) {
      if (value[i] >= 0x00 && value[i] <= 0x1A)
        System.out.print("^" + (char) (value[i] + '@'));
      else if (value[i] <= 0xFF)
        System.out.print(value[i]);
      else
        System.out.print("\\u" + Integer.toString(value[i], 16));
    }
    System.out.println();
  }

  public static void out(byte[] value) {
    out(value, 0);
  }

  public static void out(byte[] value, int iStart) {
    if (debug == false)
      return;
    // Bytes print as signed decimals, each followed by a comma, so {-1, 2} prints "-1,2,".
    for (int i = iStart; i < value.length; i++)
      System.out.print("" + value[i] + ",");
    System.out.println();
  }

  public static void out(String msg) {
    if (debug == false)
      return;
    System.out.println(msg);
  }

  public static void out(String msg, int i) {
    if (debug == false)
      return;
    System.out.print(msg);
    System.out.println(i);
  }

  public static void out(String msg, char c) {
    if (debug == false)
      return;
    System.out.print(msg);
    // Shows the code in hex and then the char itself, so 'A' prints "[U+41]A".
    System.out.print("[U+" + Integer.toString(c, 16) + "]");
    System.out.println(c);
  }

  public static void out(String msg, byte b) {
    if (debug == false)
      return;
    System.out.print(msg);
    System.out.println(b);
  }

  public static void out(String msg, String value) {
    if (debug == false)
      return;
    System.out.print(msg);
    System.out.println(value);
  }

  public static void out(String msg, char[] value) {
    if (debug == false)
      return;
    System.out.print(msg);
    out(value);
  }

  public static void out(String msg, byte[] value) {
    if (debug == false)
      return;
    System.out.print(msg);
    out(value);
  }

  public static void out(String msg, char[] value, int iStart) {
    if (debug == false)
      return;
    // The start index is echoed; an iStart at or past the array length prints just this prefix and
    // a newline.
    System.out.print(msg + "(" + iStart + "): ");
    out(value, iStart);
  }

  public static void out(String msg, byte[] value, int iStart) {
    if (debug == false)
      return;
    System.out.print(msg + "(" + iStart + "): ");
    out(value, iStart);
  }

}
