package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/** RSA ClientKeyExchange: a new premaster secret, encrypted to the server's key. */
final class RsaClientKeyExchange extends HandshakeMessage {
  final SecretKey preMasterSecret;
  private final byte[] encrypted;
  private final boolean ssl3;

  /** The premaster starts with the highest version the client offered. */
  RsaClientKeyExchange(ProtocolVersion version, ProtocolVersion maxVersion, SecureRandom random, PublicKey key)
      throws SSLException {
    byte[] secret = new byte[48];
    random.nextBytes(secret);
    secret[0] = (byte) (maxVersion.value >> 8);
    secret[1] = (byte) maxVersion.value;
    preMasterSecret = new SecretKeySpec(secret, "TlsRsaPremasterSecret");
    ssl3 = version.value == 0x300;
    try {
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.ENCRYPT_MODE, key, random);
      encrypted = rsa.doFinal(secret);
    } catch (GeneralSecurityException e) {
      throw new SSLException("Cannot encrypt the premaster secret", e);
    }
  }

  @Override
  void send(HandshakeOutStream out) {
    out.begin(16);
    if (ssl3) {
      out.write(encrypted);
    } else {
      out.putBytes16(encrypted);
    }
    out.end();
  }
}
