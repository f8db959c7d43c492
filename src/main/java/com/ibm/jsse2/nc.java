package com.ibm.jsse2;

/** The session cache as ServerHandshaker and EngineClientHandshaker call it. */
final class nc extends SessionContextImpl {
  SSLSessionImpl a(byte[] id) {
    return get(id);
  }

  SSLSessionImpl a(String host, int port) {
    return get(host, port);
  }

  void a(SSLSessionImpl session) {
    put(session);
  }
}
