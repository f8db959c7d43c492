/*
 * Carries the client's encoded ECDH point, or an empty array when the key comes from the
 * certificate.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLProtocolException;

/** ECDH ClientKeyExchange of ServerHandshaker and EngineClientHandshaker: the client's encoded point. */
class fb extends Message {
  private final byte[] point;

  fb(byte[] point) {
    super(16);
    this.point = point;
  }

  /** Empty: the key is in the client certificate. */
  fb() {
    // An empty array rather than null lets write test the length without a null check.
    this(new byte[0]);
  }

  @Override
  void write(HandshakeOutStream out) {
    // A zero-length point writes nothing, not even the length byte.
    if (point.length > 0) {
      out.putBytes8(point);
    }
  }

  fb(HandshakeInStream in) throws SSLProtocolException {
    super(16);
    point = in.getBytes8();
  }

  byte[] c() {
    return point;
  }
}
