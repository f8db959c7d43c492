package com.ibm.jsse2;

/** Alert names for ServerHandshaker and EngineClientHandshaker. */
final class o {
  private o() {
  }

  static String a(byte description) {
    return Alerts.describe(description);
  }
}
