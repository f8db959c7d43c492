package com.ibm.jsse2;

import java.security.interfaces.ECPublicKey;

/** ECDH ClientKeyExchange: the client's public point. */
final class EcdhClientKeyExchange extends HandshakeMessage {
  private final ECPublicKey key;

  EcdhClientKeyExchange(ECPublicKey key) {
    this.key = key;
  }

  @Override
  void send(HandshakeOutStream out) {
    out.begin(16);
    out.putBytes8(EcCurves.encodePoint(key));
    out.end();
  }
}
