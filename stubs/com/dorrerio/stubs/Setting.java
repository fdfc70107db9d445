package com.dorrerio.stubs;

/**
 * Stand-in helper, not part of the module: reads a setting of the stand-ins in stubs/ as a Java
 * system property first, then as an environment variable.
 */
public final class Setting {

  private Setting() {
  }

  public static String get(String name, String fallback) {
    String value = System.getProperty(name);
    if (value == null) {
      value = System.getenv(name);
    }
    return value != null ? value : fallback;
  }
}
