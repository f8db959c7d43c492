package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A TLS 1.2 signature algorithm of the dc and lb handshakers, by its wire id. */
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
    for (byte[] pair : list.a()) {
      algorithms.add(new kc((pair[0] & 0xff) << 8 | pair[1] & 0xff));
    }
    return algorithms;
  }

  static lc e(Collection<kc> algorithms) {
    int[] ids = new int[algorithms.size()];
    int i = 0;
    for (kc algorithm : algorithms) {
      ids[i++] = algorithm.id;
    }
    return new lc(ids);
  }
}
