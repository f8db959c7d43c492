/*
 * Adapts EcdhKeyAgreement to the handshakers. A key pair comes from a curve name, from explicit
 * curve parameters or from keys passed in. The local public key leaves as an encoded point, and
 * the peer's key arrives either as a PublicKey or as an encoded point before the superclass's
 * computeSecret turns it into the shared SecretKey.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/** The ECDH key agreement of ServerHandshaker and EngineClientHandshaker. */
final class w extends EcdhKeyAgreement {
  /** Ephemeral keys on the named curve. */
  w(String curve, SecureRandom random) {
    // The curve name is mapped to an id and then to its parameters before the superclass generates
    // the key pair.
    super(EcCurves.params(EcCurves.id(curve)), random);
  }

  w(ECParameterSpec params, SecureRandom random) {
    super(params, random);
  }

  /** The encoded public point. */
  byte[] a() {
    return EcCurves.encodePoint(getPublicKey());
  }

  SecretKey a(PublicKey peerKey) throws SSLException {
    return computeSecret(peerKey);
  }

  w(PrivateKey privateKey, PublicKey publicKey) {
    super(privateKey, publicKey);
  }

  /** The secret agreed with the peer's encoded point. */
  SecretKey a(byte[] point) throws SSLException {
    try {
      // The peer's point is decoded with the parameters of our own public key, so both keys share
      // one curve. Any GeneralSecurityException from decoding or agreement is rethrown as an
      // SSLHandshakeException that keeps its message.
      return computeSecret(EcCurves.decodePoint(point, getPublicKey().getParams()));
    } catch (GeneralSecurityException e) {
      throw new SSLHandshakeException("Bad EC point: " + e.getMessage());
    }
  }
}
