package com.fs.bean.misc;

/**
 * Plain log lines: info goes to standard output, errors to standard error.
 */
public class Trace {
  /**
   * A null source drops the class-name prefix and logs the message alone.
   */
  public static void info(Object source, String message) {
    info((source == null ? "" : source.getClass().getName() + ": ") + message);
  }

  public static void info(String message) {
    System.out.println(message);
  }

  public static void error(Object source, Throwable error) {
    // Prints only the throwable's string form, not its stack trace.
    System.err.println((source == null ? "" : source.getClass().getName() + ": ") + error);
  }
}
