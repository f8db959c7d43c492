/*
 * Holds one ac per supported protocol version, indexed by wire value minus 0x300, plus a NONE
 * sentinel kept outside that table.
 */
package com.ibm.jsse2;

/** Protocol version of ServerHandshaker and EngineClientHandshaker; one instance each (see ProtocolVersion). */
final class ac {
  private static final ac[] ALL = new ac[ProtocolVersion.NAMES.length];
  /** TLS 1.0: from this version on, a no_renegotiation warning precedes a refusal. */
  static final ac f;
  /** TLS 1.2. */
  static final ac h;
  /** No version known: what the server's RSA key exchange is given instead of the hello version. */
  static final ac n = new ac(-1, "NONE");

  static {
    for (int i = 0; i < ALL.length; i++) {
      // Index i gets wire value 0x300 + i, so f is 0x301 and h is 0x303.
      ALL[i] = new ac(0x300 + i, ProtocolVersion.NAMES[i]);
    }
    f = ALL[1];
    h = ALL[3];
  }

  /** The wire value. */
  final int y;
  private final String name;

  private ac(int value, String name) {
    y = value;
    this.name = name;
  }

  /** The version with this wire value, or null if it is not supported. */
  static ac a(int value) {
    // The index is used only after ProtocolVersion accepts the value; for example, 0x303 yields
    // ALL[3], the same instance as h.
    return ProtocolVersion.valueOf(value) == null ? null : ALL[value - 0x300];
  }

  @Override
  public String toString() {
    return name;
  }
}
