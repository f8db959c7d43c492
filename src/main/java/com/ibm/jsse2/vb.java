/*
 * Stateless static helpers that the handshakers call for randomness, key sizes, an ECDH
 * availability probe, the fingerprint digest and signature-algorithm lists cut down to what this
 * side can compute. The only state is one SecureRandom that every caller shares.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/** Crypto helpers of ServerHandshaker and EngineClientHandshaker. */
final class vb {
  /**
   * One generator for the whole process, so every caller of f draws from the same instance.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private vb() {
  }

  static SecureRandom f() {
    return RANDOM;
  }

  /** The size of a key in bits. */
  static int a(PublicKey key) {
    if (key instanceof RSAPublicKey) {
      return ((RSAPublicKey) key).getModulus().bitLength();
    }
    if (key instanceof DSAPublicKey) {
      return ((DSAPublicKey) key).getParams().getP().bitLength();
    }
    // An EC key's size is the bit length of its curve order, and a key of any other type yields 0.
    // For example, a 2048-bit RSA modulus gives 2048, while an unrecognised key type reads as size
    // zero.
    return key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getOrder().bitLength() : 0;
  }

  /** The listed algorithms that this side can compute. */
  static lc a(lc list) {
    return new lc(list.algorithms.restrict());
  }

  /** JCA offers EC. */
  static boolean a() {
    // Any exception from getInstance, not only NoSuchAlgorithmException, makes the probe report
    // false.
    try {
      javax.crypto.KeyAgreement.getInstance("ECDH");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static MessageDigest e() {
    return HandshakeUtil.getFingerprintDigest();
  }

  static lc h() {
    return new lc(SignatureAlgorithms.LOCAL.restrict());
  }
}
