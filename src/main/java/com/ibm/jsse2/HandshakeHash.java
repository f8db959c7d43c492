/*
 * Records every byte handed to update(), in order, and builds a fresh MessageDigest over all of
 * them on demand. HandshakeInStream and HandshakeOutStream feed it; handshakers read digests from
 * it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The handshake transcript. It keeps the bytes, so any digest can be taken
 * late and nothing has to be chosen ahead.
 */
final class HandshakeHash {
  private final ByteArrayOutputStream data = new ByteArrayOutputStream();

  void update(byte[] bytes, int offset, int length) {
    data.write(bytes, offset, length);
  }

  // The transcript keeps its bytes, so nothing needs choosing ahead: the version, the PRF hash
  // and the CertificateVerify hash that EngineClientHandshaker announces are taken when a digest is made.
  void a(ac version) {
  }

  void b(String prfHash) {
  }

  void c(String certificateVerifyHash) {
  }

  /** The transcript so far. */
  byte[] d() {
    // Returns a new copy on each call, so callers cannot alter the recorded transcript.
    return data.toByteArray();
  }

  /** A new MD5 digest holding the transcript. */
  MessageDigest b() {
    return digest("MD5");
  }

  /** A new SHA-1 digest holding the transcript. */
  MessageDigest c() {
    return digest("SHA-1");
  }

  MessageDigest digest(String algorithm) {
    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      // Each call builds a new digest over the whole transcript. Later updates therefore never
      // reach a digest already returned, and taking a digest leaves the record untouched.
      md.update(data.toByteArray());
      return md;
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
  }
}
