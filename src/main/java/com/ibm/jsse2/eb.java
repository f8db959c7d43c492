/*
 * Carries the client's DH public value, or nothing when the value comes from the client
 * certificate.
 */
package com.ibm.jsse2;

import java.math.BigInteger;

import javax.net.ssl.SSLProtocolException;

/** DH ClientKeyExchange of ServerHandshaker and EngineClientHandshaker: the client's public value. */
class eb extends Message {
  private final BigInteger value;

  eb(BigInteger value) {
    super(16);
    this.value = value;
  }

  /** Empty: the value is in the client certificate (fixed DH). */
  eb() {
    this((BigInteger) null);
  }

  @Override
  void write(HandshakeOutStream out) {
    // The empty form writes no bytes at all, not even a length.
    if (value != null) {
      out.write(bigInteger16(value));
    }
  }

  /**
   * This constructor always reads a length-prefixed value, so it parses only the non-empty form.
   */
  eb(HandshakeInStream in) throws SSLProtocolException {
    super(16);
    value = in.getBigInteger16();
  }

  BigInteger c() {
    return value;
  }
}
