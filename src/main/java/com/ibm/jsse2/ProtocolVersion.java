/*
 * Fixes the four supported versions as singletons, each registering itself in ALL under its index,
 * so lookup by wire value or by name is index arithmetic. ALL is declared before the constants
 * because their constructors write into it during class initialization.
 */
package com.ibm.jsse2;

/** The protocol versions SSLv3 to TLS 1.2; one instance each. */
final class ProtocolVersion {
  /** Names by version; the wire value is 0x0300 plus the index. */
  static final String[] NAMES = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
  private static final ProtocolVersion[] ALL = new ProtocolVersion[NAMES.length];

  static final ProtocolVersion SSL_V3 = new ProtocolVersion(0);
  static final ProtocolVersion TLS_V1 = new ProtocolVersion(1);
  static final ProtocolVersion TLS_V1_1 = new ProtocolVersion(2);
  static final ProtocolVersion TLS_V1_2 = new ProtocolVersion(3);

  final int value;
  final String name;

  private ProtocolVersion(int index) {
    value = 0x300 + index;
    name = NAMES[index];
    ALL[index] = this;
  }

  /** The version with this wire value, or null if it is not supported. */
  static ProtocolVersion valueOf(int value) {
    // Example: 0x0302 is index 2 and gives TLS_V1_1; 0x0304 and 0x02FF give null.
    return value >= 0x300 && value < 0x300 + ALL.length ? ALL[value - 0x300] : null;
  }

  /** The wire value of a protocol name. */
  static int valueOf(String name) {
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i].equals(name)) {
        return 0x300 + i;
      }
    }
    // Names are matched exactly and are case-sensitive.
    throw new IllegalArgumentException("Unsupported protocol: " + name);
  }

  @Override
  public String toString() {
    return name;
  }
}
