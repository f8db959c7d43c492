package com.ibm.jsse2;

/** The settings a dc or lb handshake starts with. */
final class zb extends HandshakeRequest {
  zb(SSLConnection conn) {
    super(conn);
  }
}
