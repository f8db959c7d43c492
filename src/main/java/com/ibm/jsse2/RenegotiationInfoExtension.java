package com.ibm.jsse2;

import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/** renegotiation_info (RFC 5746): the verify data of the previous handshake. */
final class RenegotiationInfoExtension extends HelloExtension {
  static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension(new byte[0]);

  final byte[] renegotiatedConnection;
  final int dataLength;

  RenegotiationInfoExtension(byte[] verifyData) {
    super(ExtensionType.RENEGOTIATION_INFO, withLength(verifyData));
    renegotiatedConnection = verifyData.clone();
    dataLength = verifyData.length;
  }

  private static byte[] withLength(byte[] verifyData) {
    byte[] data = new byte[verifyData.length + 1];
    data[0] = (byte) verifyData.length;
    System.arraycopy(verifyData, 0, data, 1, verifyData.length);
    return data;
  }

  static RenegotiationInfoExtension read(byte[] data) throws SSLProtocolException {
    if (data.length == 0 || (data[0] & 0xff) != data.length - 1) {
      throw new SSLProtocolException("Bad renegotiation_info");
    }
    return new RenegotiationInfoExtension(Arrays.copyOfRange(data, 1, data.length));
  }
}
