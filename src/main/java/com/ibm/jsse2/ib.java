package com.ibm.jsse2;

import java.security.SecureRandom;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.kerberos.KerberosPrincipal;

/** Kerberos ClientKeyExchange (RFC 2712) of the lb handshaker. */
final class ib extends db {
  private KerberosPrincipal client, server;
  private byte[] preMaster;

  ib(String host, sc conn, java.security.AccessControlContext context, ac version, SecureRandom random)
      throws SSLHandshakeException {
    super(16);
    throw new SSLHandshakeException("No Kerberos credentials for " + host);
  }

  KerberosPrincipal e() {
    return client;
  }

  KerberosPrincipal f() {
    return server;
  }

  byte[] d() {
    return preMaster;
  }
}
