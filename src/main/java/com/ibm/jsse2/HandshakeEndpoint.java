/*
 * Default methods forward each read or write of the server certificate fingerprint, the secure
 * renegotiation flag and the verify data to the SSLConnection that conn() returns. An implementor
 * therefore supplies only conn().
 */
package com.ibm.jsse2;

/** The connection state that EngineClientHandshaker reads and writes through its engine or its socket. */
interface HandshakeEndpoint {
  SSLConnection conn();

  default byte[] q() {
    return conn().getServerCertFingerprint();
  }

  default void c(byte[] fingerprint) {
    conn().setServerCertFingerprint(fingerprint);
  }

  default void a(boolean secure) {
    conn().setSecureRenegotiation(secure);
  }

  default boolean n() {
    return conn().isSecureRenegotiation();
  }

  default byte[] o() {
    return conn().getClientVerifyData();
  }

  default void a(byte[] verifyData) {
    conn().setClientVerifyData(verifyData);
  }

  default void b(byte[] verifyData) {
    conn().setServerVerifyData(verifyData);
  }
}
