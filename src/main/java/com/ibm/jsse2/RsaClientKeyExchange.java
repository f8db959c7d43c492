/*
 * Wraps a jb message. The constructor passes it both versions turned into ac values, the random
 * source and the server key, and takes its q field as the premaster secret. send() leaves the wire
 * form to jb.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/** RSA ClientKeyExchange: a new premaster secret, encrypted to the server's key (made as jb). */
final class RsaClientKeyExchange extends HandshakeMessage {
  final SecretKey preMasterSecret;
  private final jb message;

  /** The premaster starts with the highest version the client offered. */
  RsaClientKeyExchange(ProtocolVersion version, ProtocolVersion maxVersion, SecureRandom random, PublicKey key)
      throws IOException {
    // ac.a is applied to the wire values of both versions before jb is built.
    message = new jb(ac.a(version.value), ac.a(maxVersion.value), random, key);
    preMasterSecret = message.q;
  }

  @Override
  void send(HandshakeOutStream out) throws IOException {
    message.a(out);
  }
}
