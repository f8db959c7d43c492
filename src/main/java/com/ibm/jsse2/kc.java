/*
 * Wraps a wire id and converts between wire lists, JCA names and filtered collections. The name is
 * looked up from the id on every call.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A TLS 1.2 signature algorithm of ServerHandshaker and EngineClientHandshaker, by its wire id. */
final class kc {
  final int id;

  kc(int id) {
    this.id = id;
  }

  /** The algorithms this side signs and verifies. */
  static Collection<kc> e() {
    return a(vb.h());
  }

  /** The algorithms of a list; this side's own for none. */
  static Collection<kc> a(lc list) {
    if (list == null) {
      return e();
    }
    List<kc> algorithms = new ArrayList<>();
    // The order and any duplicates of the list are kept; for example, {0x06, 0x01} gives 0x0601.
    for (byte[] pair : list.a()) {
      algorithms.add(new kc((pair[0] & 0xff) << 8 | pair[1] & 0xff));
    }
    return algorithms;
  }

  /** The JCA name, such as SHA256withRSA; null if unknown. */
  String name() {
    return TlsCrypto.schemeName(id);
  }

  /** The algorithms that JCA can compute. */
  static Collection<kc> d(Collection<kc> algorithms) {
    List<kc> usable = new ArrayList<>(algorithms);
    // A copy is filtered, so the argument is left unchanged.
    usable.removeIf(algorithm -> !SignatureAlgorithms.computable(algorithm.name()));
    return usable;
  }

  static Collection<kc> a(Collection<kc> algorithms) {
    return new ArrayList<>(algorithms);
  }

  /** The first algorithm of the list that signs with this key; null if none. */
  static kc a(Collection<kc> algorithms, String keyAlgorithm, java.security.PrivateKey key) {
    // EC keys match names ending in withECDSA, and RSA and DSA keys match withRSA and withDSA.
    // Only computable algorithms are tried, in collection order.
    String suffix = "with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm);
    for (kc algorithm : d(algorithms)) {
      if (algorithm.name().endsWith(suffix)) {
        return algorithm;
      }
    }
    return null;
  }

  /** The hash name of an algorithm, such as SHA256. */
  static String a(kc algorithm) {
    // The hash name is cut before the first "with", so SHA384withECDSA gives SHA384.
    return algorithm.name().substring(0, algorithm.name().indexOf("with"));
  }

  static lc e(Collection<kc> algorithms) {
    // The ids keep the collection's iteration order in the resulting list.
    int[] ids = new int[algorithms.size()];
    int i = 0;
    for (kc algorithm : algorithms) {
      ids[i++] = algorithm.id;
    }
    return new lc(ids);
  }
}
