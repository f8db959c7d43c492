/*
 * Maps a JCA signature name to the wire id of an algorithm in the local list.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/** Signature algorithm names of ServerHandshaker and EngineClientHandshaker. */
final class cc {
  private cc() {
  }

  /** The algorithm with this JCA name. */
  static kc b(String name) throws GeneralSecurityException {
    for (byte[] pair : SignatureAlgorithms.LOCAL.list()) {
      // Entries that are not two bytes long are skipped, and names are compared
      // case-insensitively. The first match in local order wins, and {0x04, 0x03} gives id 0x0403.
      if (pair.length == 2 && name.equalsIgnoreCase(SignatureAlgorithms.nameOf(pair))) {
        return new kc((pair[0] & 0xff) << 8 | pair[1] & 0xff);
      }
    }
    throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + name);
  }
}
