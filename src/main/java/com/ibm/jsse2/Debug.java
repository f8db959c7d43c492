/*
 * Holds static helpers that read system properties afresh on every call. Tracing checks
 * javax.net.debug for an option or for "all", and the typed getters return their default when a
 * property is missing or malformed.
 */
package com.ibm.jsse2;

/**
 * Trace output, switched on by the javax.net.debug system property, and the
 * settings that are read from system properties.
 */
final class Debug {
  static final String traceComponent = "jsse2";
  static final String c = traceComponent;

  private Debug() {
  }

  /** A Debug instance while tracing is on, else null. */
  static Debug getInstance() {
    // The property only has to be set, to any value, for an instance to be returned.
    return System.getProperty("javax.net.debug") != null ? new Debug() : null;
  }

  static boolean isOn(String option) {
    String value = System.getProperty("javax.net.debug");
    // This is a substring match, so an option is on whenever its text appears anywhere in the
    // value; "all" turns every option on.
    return value != null && (value.contains(option) || value.contains("all"));
  }

  static void println(String component, String message) {
    System.out.println(component + ": " + message);
  }

  static void print(String component, String message) {
    System.out.print(component + ": " + message);
  }

  void println(String message) {
    System.out.println(message);
  }

  /** The property's value; the default when it is unset or its name is empty. */
  static boolean getBooleanProperty(String name, boolean defaultValue) {
    String value = name.isEmpty() ? null : System.getProperty(name);
    // After trimming, anything other than "true" in any case parses as false.
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  static int getIntProperty(String name, int defaultValue) {
    String value = System.getProperty(name);
    try {
      // Whitespace is trimmed, and a non-numeric value gives the default and not an exception.
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
