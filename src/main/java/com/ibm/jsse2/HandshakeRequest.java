/*
 * Copies a connection's enabled protocols, enabled suites and session-creation flag; cloning the
 * arrays keeps later connection changes out of this handshake.
 */
package com.ibm.jsse2;

/** The settings a handshake starts with, taken from its connection. */
final class HandshakeRequest {
  final String[] protocols, suites;
  final boolean sessionCreation;

  HandshakeRequest(SSLConnection conn) {
    protocols = conn.enabledProtocols.clone();
    suites = conn.enabledSuites.clone();
    sessionCreation = conn.sessionCreation;
  }
}
