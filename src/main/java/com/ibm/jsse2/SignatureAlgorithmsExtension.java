/*
 * Carries the signature_algorithms extension. The constructor encodes the pairs with their length
 * prefix, read checks that prefix and parses the pairs, and getSchemes turns the pairs into
 * SignatureScheme objects.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** signature_algorithms (TLS 1.2). */
class SignatureAlgorithmsExtension extends nb {
  final SignatureAlgorithms algorithms;

  SignatureAlgorithmsExtension(SignatureAlgorithms algorithms) {
    super(ab.l, algorithms.encoded());
    this.algorithms = algorithms;
  }

  static qb read(byte[] data) throws SSLProtocolException {
    // The first two bytes, read big-endian, must equal the remaining length; for example, 8 bytes
    // need 0, 6.
    if (data.length < 2 || ((data[0] & 0xff) << 8 | data[1] & 0xff) != data.length - 2) {
      throw new SSLProtocolException("Bad signature_algorithms");
    }
    return new qb(SignatureAlgorithms.read(Arrays.copyOfRange(data, 2, data.length)));
  }

  /** The listed schemes that JCA can compute, named as JCA names them. */
  Collection<SignatureScheme> getSchemes() {
    List<SignatureScheme> schemes = new ArrayList<>();
    for (byte[] pair : algorithms.list()) {
      String name = SignatureAlgorithms.nameOf(pair);
      // Skipping null names keeps pair[0] - 1 and pair[1] - 1 non-negative before they index the
      // enum values.
      if (name != null) {
        try {
          schemes.add(new SignatureScheme(SignatureScheme.HashAlgorithm.values()[pair[0] - 1],
              SignatureScheme.SignatureAlgorithm.values()[pair[1] - 1], name, 0));
        } catch (GeneralSecurityException e) {
          // not computable here
        }
      }
    }
    return schemes;
  }
}
