/*
 * Adapts DhKeyAgreement for the handshakers, built either from given p and g or from a key size.
 * It exposes the public value and computes the shared secret from the peer's value.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;

/** The DH key agreement of ServerHandshaker and EngineClientHandshaker. */
final class t extends DhKeyAgreement {
  t(BigInteger p, BigInteger g, SecureRandom random) {
    super(p, g, random);
  }

  /** The server's ephemeral keys: 512 bits for export suites. */
  t(boolean notExport, SecureRandom random) {
    // True selects 2048 bits and false the 512-bit export size, the reverse of an export flag.
    super(notExport ? 2048 : 512, random);
  }

  BigInteger c() {
    return getPublicValue();
  }

  SecretKey a(BigInteger peerValue, boolean checkPeerValue) throws SSLException {
    return computeSecret(peerValue, checkPeerValue);
  }
}
