/*
 * Parses one handshake message at a time. next() installs the message with its header and starts
 * reading after it, and the getInt and getBytes readers walk forward with bounds checks. Hashing
 * is deferred: a message enters the shared transcript only at digestNow() or the next call to
 * next(), so a handshaker can take a digest that excludes the message being read.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The body of the handshake message being handled. A received message is
 * added to the transcript when digestNow() is called or the next one arrives.
 */
final class HandshakeInStream {
  private final HandshakeHash hash;
  private byte[] message = new byte[0];
  private int pos;
  private byte[] unhashed;

  HandshakeInStream(HandshakeHash hash) {
    this.hash = hash;
  }

  /** Starts reading a new message (header included). */
  void next(byte[] message, boolean hashed) {
    // Digests the previous message first, so the transcript stays in arrival order even when the
    // caller never called digestNow().
    digestNow();
    this.message = message;
    // Skips the header's type byte and its 3-byte length.
    pos = 4;
    // A message passed with hashed false is never added to the transcript.
    unhashed = hashed ? message : null;
  }

  void digestNow() {
    if (unhashed != null) {
      hash.update(unhashed, 0, unhashed.length);
      // Clearing the field means repeated calls add the message only once.
      unhashed = null;
    }
  }

  void a() {
    digestNow();
  }

  int available() {
    return message.length - pos;
  }

  int position() {
    return pos;
  }

  /** The bytes read since the given position. */
  byte[] bytesFrom(int start) {
    return Arrays.copyOfRange(message, start, pos);
  }

  byte[] read(int length) throws SSLProtocolException {
    // Rejects negative lengths and reads past the end before pos moves, so a failed read leaves
    // the position unchanged.
    if (length < 0 || length > available()) {
      throw new SSLProtocolException("Handshake message too short");
    }
    pos += length;
    return Arrays.copyOfRange(message, pos - length, pos);
  }

  int getInt8() throws SSLProtocolException {
    return read(1)[0] & 0xff;
  }

  int getInt16() throws SSLProtocolException {
    // Big-endian, because the left operand is read first: bytes 0x01 0x02 give 258.
    return getInt8() << 8 | getInt8();
  }

  int getInt24() throws SSLProtocolException {
    return getInt8() << 16 | getInt16();
  }

  byte[] getBytes8() throws SSLProtocolException {
    return read(getInt8());
  }

  byte[] getBytes16() throws SSLProtocolException {
    return read(getInt16());
  }

  byte[] getBytes24() throws SSLProtocolException {
    return read(getInt24());
  }

  BigInteger getBigInteger16() throws SSLProtocolException {
    return new BigInteger(1, getBytes16());
  }

  /** A certificate_list. */
  X509Certificate[] getCertificates() throws IOException {
    // end is the absolute position where the list stops, and each entry inside carries its own
    // 24-bit length.
    int end = getInt24() + pos;
    List<X509Certificate> certs = new ArrayList<>();
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      while (pos < end) {
        certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(getBytes24())));
      }
    } catch (CertificateException e) {
      // A certificate that fails to parse becomes an SSLProtocolException, with the parsing error
      // kept as its cause.
      throw (SSLProtocolException) new SSLProtocolException("Bad certificate").initCause(e);
    }
    return certs.toArray(new X509Certificate[0]);
  }
}
