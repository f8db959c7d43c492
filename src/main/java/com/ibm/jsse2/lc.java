/*
 * Wraps a SignatureAlgorithms list of two-byte hash and signature pairs, built either from that
 * list directly or from int wire ids.
 */
package com.ibm.jsse2;

import java.util.List;

/** A signature_algorithms list of ServerHandshaker and EngineClientHandshaker. */
final class lc {
  final SignatureAlgorithms algorithms;

  lc(SignatureAlgorithms algorithms) {
    this.algorithms = algorithms;
  }

  /** From wire ids, hash in the high byte. */
  lc(int[] ids) {
    // 0x0503 becomes {0x05, 0x03}, and any bits above the low 16 are dropped by the byte casts.
    byte[] pairs = new byte[2 * ids.length];
    for (int i = 0; i < ids.length; i++) {
      pairs[2 * i] = (byte) (ids[i] >> 8);
      pairs[2 * i + 1] = (byte) ids[i];
    }
    algorithms = SignatureAlgorithms.of(pairs);
  }

  List<byte[]> a() {
    return algorithms.list();
  }

  /** A pair with this signature type (1 RSA, 2 DSA, 3 ECDSA) is listed. */
  boolean a(byte signatureType) {
    for (byte[] pair : algorithms.list()) {
      // Only the low, signature byte is compared, so a pair with any hash counts.
      if (pair[1] == signatureType) {
        return true;
      }
    }
    return false;
  }

  /** The JCA name of a pair. */
  static String a(byte[] pair) {
    return SignatureAlgorithms.nameOf(pair);
  }
}
