package com.ibm.jsse2;

/** The settings a ServerHandshaker or EngineClientHandshaker handshake starts with. */
final class zb extends HandshakeRequest {
  zb(SSLConnection conn) {
    super(conn);
  }
}
