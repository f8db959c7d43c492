/*
 * Builds and parses the renegotiation_info body: verify data preceded by its one-byte length.
 * EMPTY carries no verify data and encodes as the single byte 0.
 */
package com.ibm.jsse2;

import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/** renegotiation_info (RFC 5746): the verify data of the previous handshake. */
class RenegotiationInfoExtension extends nb {
  static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension(new byte[0]);

  final byte[] renegotiatedConnection;
  final int dataLength;

  RenegotiationInfoExtension(byte[] verifyData) {
    super(ab.m, TlsCrypto.concat(new byte[] {(byte) verifyData.length}, verifyData));
    // Keeps its own copy, so later changes to the caller's array do not reach this extension.
    renegotiatedConnection = verifyData.clone();
    dataLength = verifyData.length;
  }

  static ob read(byte[] data) throws SSLProtocolException {
    // The length byte must match the rest exactly: {2, a, b} passes and gives {a, b}, while an
    // empty body or {3, a, b} fails.
    if (data.length == 0 || (data[0] & 0xff) != data.length - 1) {
      throw new SSLProtocolException("Bad renegotiation_info");
    }
    return new ob(Arrays.copyOfRange(data, 1, data.length));
  }
}
