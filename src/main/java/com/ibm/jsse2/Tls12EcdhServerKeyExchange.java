/*
 * Creates a TLS 1.2 ECDHE ServerKeyExchange, handing the parent the ECDH values, the signing key
 * and both randoms.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/** ECDHE ServerKeyExchange of TLS 1.2, signed with the named algorithm. */
final class Tls12EcdhServerKeyExchange extends Message.EcdhServerKeyExchange {
  Tls12EcdhServerKeyExchange(w ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random,
      String algorithm) throws GeneralSecurityException {
    // cc.b turns the JCA name into its wire id and fails for names not listed locally; ac.h fixes
    // the version at TLS 1.2.
    super(ecdh, key, clientRandom, serverRandom, random, cc.b(algorithm), ac.h);
  }
}
