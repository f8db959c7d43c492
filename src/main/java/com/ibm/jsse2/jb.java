/*
 * Holds the RSA-encrypted premaster secret. The client constructor creates and encrypts it, the
 * server constructor decrypts it, and both expose the 48-byte secret as q. The negotiated version
 * decides the wire form: raw for SSLv3 and 16-bit length-prefixed otherwise.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * RSA ClientKeyExchange of ServerHandshaker and EngineClientHandshaker: the premaster secret
 * encrypted to the server's key.
 */
final class jb extends Message {
  final SecretKey q;
  private final int version;
  private byte[] encrypted;

  /** The client's side: a new premaster secret carrying the hello version, encrypted to the key. */
  jb(ac version, ac helloVersion, SecureRandom random, PublicKey key) throws IOException {
    super(16);
    this.version = version.y;
    // The first two bytes carry the hello version rather than the negotiated one, so 0x0303 gives
    // 0x03, 0x03. The other 46 bytes stay random.
    byte[] secret = new byte[48];
    random.nextBytes(secret);
    secret[0] = (byte) (helloVersion.y >> 8);
    secret[1] = (byte) helloVersion.y;
    q = new SecretKeySpec(secret, "TlsPremasterSecret");
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key, random);
      encrypted = cipher.doFinal(secret);
    } catch (GeneralSecurityException e) {
      throw new SSLException("Cannot encrypt the premaster secret", e);
    }
  }

  @Override
  void write(HandshakeOutStream out) {
    if (version == ProtocolVersion.SSL_V3.value) {
      out.write(encrypted);
    } else {
      out.putBytes16(encrypted);
    }
  }

  /**
   * The server's side: decrypts the premaster secret. A secret that does not
   * decrypt to 48 bytes is replaced by random bytes, so that a failure shows
   * only at Finished (RFC 5246 7.4.7.1).
   */
  jb(ac version, ac helloVersion, SecureRandom random, HandshakeInStream in, int length, PrivateKey key)
      throws IOException {
    super(16);
    this.version = version.y;
    // SSLv3 has no length prefix, so the caller supplies the length; later versions read a 16-bit
    // length.
    byte[] encrypted = version.y == ProtocolVersion.SSL_V3.value ? in.read(length) : in.getBytes16();
    byte[] secret = null;
    // A thrown exception and a wrong length are handled alike, so every failure takes the same
    // random-secret path and raises no alert at this point.
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, key);
      secret = cipher.doFinal(encrypted);
    } catch (GeneralSecurityException e) {
      // replaced below
    }
    if (secret == null || secret.length != 48) {
      secret = new byte[48];
      random.nextBytes(secret);
    }
    q = new SecretKeySpec(secret, "TlsPremasterSecret");
  }
}
