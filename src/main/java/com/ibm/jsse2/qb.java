/*
 * Exposes the received signature algorithms as kc objects through an lc wrapper.
 */
package com.ibm.jsse2;

import java.util.Collection;

/** signature_algorithms under the names ServerHandshaker and EngineClientHandshaker use. */
final class qb extends SignatureAlgorithmsExtension {
  qb(SignatureAlgorithms algorithms) {
    super(algorithms);
  }

  Collection<kc> b() {
    return kc.a(new lc(algorithms));
  }
}
