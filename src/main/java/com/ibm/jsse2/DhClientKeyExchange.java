package com.ibm.jsse2;

import java.math.BigInteger;

/** DH ClientKeyExchange: the client's public value, left out for fixed DH. */
final class DhClientKeyExchange extends HandshakeMessage {
  private final BigInteger value;

  DhClientKeyExchange(BigInteger value) {
    this.value = value;
  }

  DhClientKeyExchange() {
    this(null);
  }

  @Override
  void send(HandshakeOutStream out) {
    out.begin(16);
    if (value != null) {
      out.putBigInteger16(value);
    }
    out.end();
  }
}
