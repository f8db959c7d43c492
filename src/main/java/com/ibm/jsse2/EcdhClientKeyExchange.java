/*
 * Encodes the public key as an uncompressed point and passes those bytes to the superclass
 * constructor.
 */
package com.ibm.jsse2;

import java.security.interfaces.ECPublicKey;

/** ECDH ClientKeyExchange: the client's public point (written as fb). */
final class EcdhClientKeyExchange extends fb {
  EcdhClientKeyExchange(ECPublicKey key) {
    super(EcCurves.encodePoint(key));
  }
}
