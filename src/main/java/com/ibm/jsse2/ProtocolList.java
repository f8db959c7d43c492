/*
 * Turns protocol names into flags indexed by wire value minus 0x300, and records the lowest and
 * highest enabled versions. Example: TLSv1 and TLSv1.2 set indices 1 and 3 and give 0x0301 and
 * 0x0303.
 */
package com.ibm.jsse2;

/** The protocol versions enabled for a handshake. */
final class ProtocolList {
  private final boolean[] enabled = new boolean[ProtocolVersion.NAMES.length];
  final ProtocolVersion minVersion, maxVersion;

  ProtocolList(String[] names) {
    int min = Integer.MAX_VALUE, max = 0;
    for (String name : names) {
      int value = ProtocolVersion.valueOf(name);
      // An unknown name throws from valueOf, so the constructor fails part way and no list is
      // created.
      enabled[value - 0x300] = true;
      min = Math.min(min, value);
      max = Math.max(max, value);
    }
    minVersion = ProtocolVersion.valueOf(min);
    maxVersion = ProtocolVersion.valueOf(max);
  }

  boolean contains(ProtocolVersion version) {
    // A null version, which valueOf returns for unknown wire values, counts as not enabled.
    return version != null && enabled[version.value - 0x300];
  }
}
