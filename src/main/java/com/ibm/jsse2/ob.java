package com.ibm.jsse2;

import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/** renegotiation_info (RFC 5746) of the dc and lb handshakers. */
final class ob extends nb {
  static final ob e = new ob(new byte[0]);

  /** renegotiated_connection and its length. */
  final byte[] c;
  final int d;

  ob(byte[] verifyData) {
    super(ab.m, withLength(verifyData));
    c = verifyData.clone();
    d = c.length;
  }

  /** The server's form: client and server verify_data. */
  ob(byte[] clientVerifyData, byte[] serverVerifyData) {
    this(TlsCrypto.concat(clientVerifyData, serverVerifyData));
  }

  private static byte[] withLength(byte[] verifyData) {
    return TlsCrypto.concat(new byte[] {(byte) verifyData.length}, verifyData);
  }

  static ob a(byte[] data) throws SSLProtocolException {
    if (data.length == 0 || (data[0] & 0xff) != data.length - 1) {
      throw new SSLProtocolException("Bad renegotiation_info");
    }
    return new ob(Arrays.copyOfRange(data, 1, data.length));
  }
}
