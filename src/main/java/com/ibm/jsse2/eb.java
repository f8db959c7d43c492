package com.ibm.jsse2;

import java.math.BigInteger;

import javax.net.ssl.SSLProtocolException;

/** DH ClientKeyExchange of the dc and lb handshakers: the client's public value. */
final class eb extends db {
  private final BigInteger value;

  eb(HandshakeInStream in) throws SSLProtocolException {
    super(16);
    value = in.getBigInteger16();
  }

  BigInteger c() {
    return value;
  }
}
