/*
 * Generates a DH key pair at construction, either on a given p and g or on a provider-chosen group
 * of a given bit size. It reads p and g back from the public key, so both constructors fill the
 * same fields. computeSecret checks the peer's value if asked, runs a JCA KeyAgreement with the
 * private key and returns the shared value with its leading zeros removed. Generation failures
 * become a ProviderException, and agreement failures become an SSLHandshakeException.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/** An ephemeral Diffie-Hellman key pair and the secret it agrees with a peer. */
class DhKeyAgreement {
  final BigInteger p, g;
  private final KeyPair pair;

  DhKeyAgreement(BigInteger p, BigInteger g, SecureRandom random) {
    // The bit size 0 is ignored here, because params is not null.
    this(generate(new DHParameterSpec(p, g), 0, random));
  }

  /** A key pair on a group of the given size that JCA provides. */
  DhKeyAgreement(int bits, SecureRandom random) {
    this(generate(null, bits, random));
  }

  private DhKeyAgreement(KeyPair pair) {
    this.pair = pair;
    // p and g are taken from the generated key. With explicit params they equal the arguments;
    // with a bit size they are whatever the provider chose.
    DHParameterSpec params = ((DHPublicKey) pair.getPublic()).getParams();
    p = params.getP();
    g = params.getG();
  }

  private static KeyPair generate(DHParameterSpec params, int bits, SecureRandom random) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
      if (params != null) {
        generator.initialize(params, random);
      } else {
        generator.initialize(bits, random);
      }
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new ProviderException("Cannot create DH keys", e);
    }
  }

  BigInteger getPublicValue() {
    return ((DHPublicKey) pair.getPublic()).getY();
  }

  /** The premaster secret: the agreed value without leading zero bytes. */
  SecretKey computeSecret(BigInteger peerValue, boolean checkPeerValue) throws SSLException {
    // When checking is requested, only values from 2 to p-2 are accepted, so 0, 1, p-1 and
    // anything larger are refused.
    if (checkPeerValue && (peerValue.compareTo(BigInteger.ONE) <= 0
        || peerValue.compareTo(p.subtract(BigInteger.ONE)) >= 0)) {
      throw new SSLHandshakeException("Invalid DH public value");
    }
    try {
      KeyAgreement agreement = KeyAgreement.getInstance("DH");
      agreement.init(pair.getPrivate());
      agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(peerValue, p, g)), true);
      byte[] secret = agreement.generateSecret();
      int zeros = 0;
      // Stops one byte short of the end, so an all-zero result keeps a single byte; for example,
      // 00 00 AB CD becomes AB CD.
      while (zeros < secret.length - 1 && secret[zeros] == 0) {
        zeros++;
      }
      return new SecretKeySpec(Arrays.copyOfRange(secret, zeros, secret.length), "TlsPremasterSecret");
    } catch (GeneralSecurityException e) {
      throw new SSLHandshakeException("DH key agreement failed: " + e);
    }
  }
}
