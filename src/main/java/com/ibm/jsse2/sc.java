/*
 * Renames connection operations for the handshakers: alerts, stored verify data, the client
 * certificate hash, the renegotiation flag and peer details. Each method is a direct call.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

/** The connection core as ServerHandshaker and EngineClientHandshaker call it. */
final class sc extends SSLConnection {
  sc(SSLContextImpl context, boolean engine, boolean client) {
    super(context, engine, client);
  }

  void a(byte description) {
    warning(description);
  }

  void a(byte description, String message) throws SSLException {
    fatal(description, message);
  }

  void a(byte description, String message, GeneralSecurityException cause) throws SSLException {
    fatalWithCause(description, message, cause);
  }

  void a(byte description, Exception cause) throws SSLException {
    // The alert message is taken from the cause, so a cause without a message gives a null
    // message.
    fatalWithCause(description, cause.getMessage(), cause);
  }

  /**
   * Client and server verify data are stored separately, and v() and w() return them.
   */
  void a(byte[] verifyData) {
    setClientVerifyData(verifyData);
  }

  void b(byte[] verifyData) {
    setServerVerifyData(verifyData);
  }

  void c(byte[] hash) {
    setClientCertHash(hash);
  }

  byte[] x() {
    return getClientCertHash();
  }

  /**
   * Records whether renegotiation is secure, and u() reads the flag back.
   */
  void d(boolean secure) {
    setSecureRenegotiation(secure);
  }

  boolean u() {
    return isSecureRenegotiation();
  }

  byte[] v() {
    return getClientVerifyData();
  }

  byte[] w() {
    return getServerVerifyData();
  }

  SessionId t() {
    return getSessionId();
  }

  String q() {
    return getPeerHost();
  }

  int n() {
    return getPeerPort();
  }

  /**
   * Returns the same peer host as q().
   */
  String m() {
    return q();
  }

  String r() {
    return getIdentificationHostname();
  }
}
