/*
 * Static helpers for the handshakers: a fresh SHA-256 digest for certificate fingerprints, and
 * restriction of a signature algorithm list.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/** Helpers of the handshakers. */
final class HandshakeUtil {
  private HandshakeUtil() {
  }

  /** The digest of the certificate fingerprints kept across renegotiations. */
  static MessageDigest getFingerprintDigest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256; the checked exception is rethrown unchecked, so
      // callers declare nothing.
      throw new ProviderException(e);
    }
  }

  /** The pairs of the list that this side can check; null stays null. */
  static SignatureAlgorithms restrictSignatureAlgorithms(SignatureAlgorithms algorithms) {
    return algorithms == null ? null : algorithms.restrict();
  }
}
