/*
 * Holds signature_algorithms entries as two-byte {hash, signature} pairs, read from or written to
 * the wire form. Each pair maps to a JCA name by index into HASHES and SIGNATURES. restrict
 * filters a list down to the pairs whose name JCA can instantiate.
 */
package com.ibm.jsse2;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** A list of {hash, signature} pairs, as in signature_algorithms. */
final class SignatureAlgorithms {
  private static final String[] HASHES = {"MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};
  private static final String[] SIGNATURES = {"RSA", "DSA", "ECDSA"};
  /** What this side signs and verifies, best first. */
  static final SignatureAlgorithms LOCAL = new SignatureAlgorithms(new byte[] {
    6, 1, 6, 3, 5, 1, 5, 3, 4, 1, 4, 3, 4, 2, 3, 1, 3, 3, 3, 2, 2, 1, 2, 3, 2, 2});

  private final List<byte[]> pairs = new ArrayList<>();

  private SignatureAlgorithms(byte[] encoded) {
    // Pairs bytes in order; with an odd length, which of allows, the last byte is dropped.
    for (int i = 0; i + 1 < encoded.length; i += 2) {
      pairs.add(new byte[] {encoded[i], encoded[i + 1]});
    }
  }

  static SignatureAlgorithms of(byte[] pairs) {
    return new SignatureAlgorithms(pairs);
  }

  /** Reads {hash, signature} pairs. */
  static SignatureAlgorithms read(byte[] pairs) throws SSLProtocolException {
    // Only read rejects an odd count, since a trailing byte can't form a pair.
    if (pairs.length % 2 != 0) {
      throw new SSLProtocolException("Bad signature algorithms");
    }
    return new SignatureAlgorithms(pairs);
  }

  List<byte[]> list() {
    return pairs;
  }

  /** The pairs with their length in front. */
  byte[] encoded() {
    byte[] out = new byte[2 + 2 * pairs.size()];
    // Writes a two-byte big-endian length of the pair bytes; with 3 pairs the output is 8 bytes
    // starting 0, 6.
    out[0] = (byte) (2 * pairs.size() >> 8);
    out[1] = (byte) (2 * pairs.size());
    for (int i = 0; i < pairs.size(); i++) {
      out[2 + 2 * i] = pairs.get(i)[0];
      out[3 + 2 * i] = pairs.get(i)[1];
    }
    return out;
  }

  /** The JCA name of a pair, such as SHA256withRSA; null for an unknown pair. */
  static String nameOf(byte[] pair) {
    int hash = pair[0], signature = pair[1];
    // Each byte value minus one indexes its array. A byte of 0, a negative byte, a hash above 6 or
    // a signature above 3 gives null.
    return hash < 1 || hash > HASHES.length || signature < 1 || signature > SIGNATURES.length
        ? null : HASHES[hash - 1] + "with" + SIGNATURES[signature - 1];
  }

  /** JCA can compute the signature of this name; false for none. */
  static boolean computable(String name) {
    try {
      Signature.getInstance(name);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** The pairs that this side knows and JCA can compute. */
  SignatureAlgorithms restrict() {
    SignatureAlgorithms known = new SignatureAlgorithms(new byte[0]);
    for (byte[] pair : pairs) {
      if (computable(nameOf(pair))) {
        known.pairs.add(pair);
      }
    }
    return known;
  }
}
