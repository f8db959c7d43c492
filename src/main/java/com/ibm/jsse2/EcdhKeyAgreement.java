/*
 * Holds an EC private key and its public key, either generated on given curve parameters or passed
 * in. It derives a premaster secret with a peer's public key through JCA ECDH. The raw agreement
 * output is used as is, with no trimming of leading zeros.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/** An ECDH key pair (ephemeral, or a certificate's) and the secret it agrees with a peer. */
class EcdhKeyAgreement {
  private final PrivateKey privateKey;
  private final ECPublicKey publicKey;

  EcdhKeyAgreement(ECParameterSpec params, SecureRandom random) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(params, random);
      KeyPair pair = generator.generateKeyPair();
      privateKey = pair.getPrivate();
      publicKey = (ECPublicKey) pair.getPublic();
    } catch (GeneralSecurityException e) {
      // Generation failures surface as an unchecked ProviderException, so the constructor declares
      // no checked exception.
      throw new ProviderException("Cannot create EC keys", e);
    }
  }

  EcdhKeyAgreement(PrivateKey privateKey, PublicKey publicKey) {
    this.privateKey = privateKey;
    // The cast throws ClassCastException for a public key that is not EC.
    this.publicKey = (ECPublicKey) publicKey;
  }

  ECPublicKey getPublicKey() {
    return publicKey;
  }

  SecretKey computeSecret(PublicKey peerKey) throws SSLException {
    try {
      KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
      agreement.init(privateKey);
      agreement.doPhase(peerKey, true);
      // The full agreed value is wrapped, leading zero bytes included.
      return new SecretKeySpec(agreement.generateSecret(), "TlsPremasterSecret");
    } catch (GeneralSecurityException e) {
      throw new SSLHandshakeException("ECDH key agreement failed: " + e);
    }
  }
}
