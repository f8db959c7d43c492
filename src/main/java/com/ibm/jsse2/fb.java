package com.ibm.jsse2;

import javax.net.ssl.SSLProtocolException;

/** ECDH ClientKeyExchange of the dc and lb handshakers: the client's encoded point. */
final class fb extends db {
  private final byte[] point;

  fb(HandshakeInStream in) throws SSLProtocolException {
    super(16);
    point = in.getBytes8();
  }

  byte[] c() {
    return point;
  }
}
