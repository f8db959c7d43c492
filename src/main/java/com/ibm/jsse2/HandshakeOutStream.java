/*
 * Buffers outgoing handshake messages in a growing byte array. begin() writes the type and a zero
 * length placeholder, the put methods append big-endian fields, and end() patches in the real
 * length. doHashes() feeds the transcript only the bytes written since its last call. flush()
 * hashes, passes everything buffered to the connection as one write, and resets the buffer.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * Collects outgoing handshake messages; doHashes() adds what was written to
 * the transcript, flush() hands the messages to the record layer.
 */
final class HandshakeOutStream {
  private final SSLConnection conn;
  private final HandshakeHash hash;
  private byte[] buf = new byte[512];
  private int count, hashed;
  /**
   * Only one placeholder position is remembered, so begin() and end() cannot nest.
   */
  private int lengthAt;

  /** A stream whose messages are not hashed when hash is null. */
  HandshakeOutStream(SSLConnection conn, HandshakeHash hash) {
    this.conn = conn;
    this.hash = hash;
  }

  /** Starts a message of the given type; end() fills in its length. */
  void begin(int type) {
    putInt8(type);
    lengthAt = count;
    putInt24(0);
  }

  void end() {
    patchLength(lengthAt);
  }

  /** Writes the length of what follows the three bytes at the given place. */
  private void patchLength(int at) {
    // For a 300-byte body begun at position 0, lengthAt is 1 and count ends at 304: 304 - 1 - 3 =
    // 300, written as 0x00 0x01 0x2C.
    int length = count - at - 3;
    buf[at] = (byte) (length >> 16);
    buf[at + 1] = (byte) (length >> 8);
    buf[at + 2] = (byte) length;
  }

  void write(byte[] bytes) {
    if (count + bytes.length > buf.length) {
      // Grows by at least doubling, or to exactly the size needed when that is larger, so many
      // small writes copy in amortized constant time.
      buf = Arrays.copyOf(buf, Math.max(2 * buf.length, count + bytes.length));
    }
    System.arraycopy(bytes, 0, buf, count, bytes.length);
    count += bytes.length;
  }

  void putInt8(int value) {
    write(new byte[] {(byte) value});
  }

  void putInt16(int value) {
    write(new byte[] {(byte) (value >> 8), (byte) value});
  }

  void putInt24(int value) {
    write(new byte[] {(byte) (value >> 16), (byte) (value >> 8), (byte) value});
  }

  void putBytes8(byte[] bytes) {
    putInt8(bytes.length);
    write(bytes);
  }

  void putBytes16(byte[] bytes) {
    putInt16(bytes.length);
    write(bytes);
  }

  void putBytes24(byte[] bytes) {
    putInt24(bytes.length);
    write(bytes);
  }

  /** A certificate_list. */
  void putCertificates(X509Certificate[] certs) throws SSLException {
    int start = count;
    // The list length is patched after the entries are written, because their encoded sizes are
    // known only then.
    putInt24(0);
    try {
      for (X509Certificate cert : certs) {
        putBytes24(cert.getEncoded());
      }
    } catch (CertificateEncodingException e) {
      throw new SSLException("Cannot encode certificate", e);
    }
    patchLength(start);
  }

  void doHashes() {
    if (hash != null) {
      hash.update(buf, hashed, count - hashed);
    }
    // hashed marks how far the transcript has been fed, so each byte is hashed once however often
    // this is called.
    hashed = count;
  }

  void a() {
    doHashes();
  }

  void flush() throws IOException {
    doHashes();
    if (count > 0) {
      byte[] bytes = Arrays.copyOf(buf, count);
      // Both marks reset together, so the next message starts at the front of the buffer.
      count = hashed = 0;
      conn.writeHandshake(bytes);
    }
  }
}
