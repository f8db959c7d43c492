/*
 * Holds two client handshake settings read once from system properties when the class loads; the
 * private constructor means no instance is ever created.
 */
package com.ibm.jsse2;

/** Settings of EngineClientHandshaker. */
final class EngineClientSettings {
  /** Suite B mode from the security level (128 or 192): 0 off, 1 128-bit, 2 192-bit. */
  static final int suiteB = switch (Debug.getIntProperty("com.ibm.jsse2.suiteB", 0)) {
    case 128 -> 1;
    case 192 -> 2;
    // Any other value, including the unset default 0, means off.
    default -> 0;
  };
  /** Curve check of the server chain: 0 off, 1 supported curves, 2 Suite B curves. */
  static final int curveCheck = Debug.getIntProperty("com.ibm.jsse2.curveCheck", 0);

  private EngineClientSettings() {
  }
}
