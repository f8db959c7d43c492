/*
 * Gives the handshakers the context's random, key manager and trust manager, plus a per-context
 * cache of ephemeral RSA key pairs.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/** The SSL context as ServerHandshaker and EngineClientHandshaker call it; the provider creates this class. */
final class ec extends SSLContextImpl {
  private final EphemeralKeys ephemeralKeys = new EphemeralKeys();

  /** Ephemeral RSA keys, made once: 512 bits for export suites, else 2048. */
  static final class EphemeralKeys {
    /**
     * Slot 0 holds the 512-bit export pair and slot 1 the 2048-bit pair.
     */
    private final KeyPair[] pairs = new KeyPair[2];

    /**
     * Each pair is generated under the lock on its first request, and the same pair is returned
     * afterwards. The random of that first caller seeds it, and a missing RSA generator surfaces
     * as an unchecked ProviderException.
     */
    synchronized KeyPair a(boolean export, SecureRandom random) {
      int slot = export ? 0 : 1;
      if (pairs[slot] == null) {
        try {
          KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
          generator.initialize(export ? 512 : 2048, random);
          pairs[slot] = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
          throw new ProviderException(e);
        }
      }
      return pairs[slot];
    }
  }

  SecureRandom a() {
    return getSecureRandom();
  }

  X509ExtendedKeyManager b() {
    return getKeyManager();
  }

  X509TrustManager c() {
    return getTrustManager();
  }

  EphemeralKeys d() {
    return ephemeralKeys;
  }
}
