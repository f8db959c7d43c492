package com.ibm.jsse2;

/** Alert names for the dc and lb handshakers. */
final class o {
  private o() {
  }

  static String a(byte description) {
    return Alerts.describe(description);
  }
}
