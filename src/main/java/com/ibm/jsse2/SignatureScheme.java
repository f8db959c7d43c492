/*
 * Builds a TLS 1.2 signature scheme, deriving its wire id from enum positions and refusing any
 * scheme whose JCA algorithm cannot be computed.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/** A TLS 1.2 signature scheme: hash and signature algorithm, under a name. */
final class SignatureScheme {
  /**
   * Reordering changes wire ids: the hash byte is the ordinal plus one, and so is the signature
   * byte below.
   */
  enum HashAlgorithm { MD5, SHA1, SHA224, SHA256, SHA384, SHA512 }

  enum SignatureAlgorithm { RSA, DSA, ECDSA }

  /** The wire value: hash in the high byte, signature in the low one. */
  final int id;
  private final String name;

  /** Fails when JCA cannot compute the scheme. */
  SignatureScheme(HashAlgorithm hash, SignatureAlgorithm signature, String name, int keyLength)
      throws GeneralSecurityException {
    // SHA256 (ordinal 3) with ECDSA (ordinal 2) gives 4 << 8 | 3 = 0x0403.
    id = (hash.ordinal() + 1) << 8 | (signature.ordinal() + 1);
    String algorithm = TlsCrypto.schemeName(id);
    if (!SignatureAlgorithms.computable(algorithm)) {
      throw new NoSuchAlgorithmException("Not available: " + algorithm);
    }
    this.name = name;
  }

  String getName() {
    return name;
  }
}
