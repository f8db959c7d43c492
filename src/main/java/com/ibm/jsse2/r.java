package com.ibm.jsse2;

import java.util.HashMap;
import java.util.Map;

/** Cipher suite of ServerHandshaker and EngineClientHandshaker, one per CipherSuite. */
final class r {
  /** Key exchange; name is the authentication type trust managers expect. */
  enum KeyExchange {
    K_RSA, K_RSA_EXPORT, K_DH_RSA, K_DH_DSS, K_DHE_DSS, K_DHE_RSA, K_DH_ANON, K_ECDH_ECDSA, K_ECDH_RSA,
    K_ECDHE_ECDSA, K_ECDHE_RSA, K_ECDH_ANON, K_KRB5, K_KRB5_EXPORT, K_SCSV;

    final String name = CipherSuite.KeyExchange.valueOf(name()).name;
  }

  /** The hash of the PRF, under the names ServerHandshaker and EngineClientHandshaker read. */
  static final class Prf extends CipherSuite.Prf {
    final String a = name;

    Prf(String hash) {
      super(hash);
    }

    String a() {
      return a;
    }
  }

  private static final Map<CipherSuite, r> ALL = new HashMap<>();

  final CipherSuite suite;
  final KeyExchange i;
  /** Exportable. */
  final boolean o;
  final Prf k, l;

  private r(CipherSuite suite) {
    this.suite = suite;
    i = KeyExchange.valueOf(suite.keyExchange.name());
    o = suite.exportable;
    k = l = (Prf) suite.prf;
  }

  /** The suite with this id, or null if it is not supported. */
  static synchronized r a(int id) {
    CipherSuite suite = CipherSuite.valueOf(id);
    return suite == null ? null : ALL.computeIfAbsent(suite, r::new);
  }

  /** TLS_EMPTY_RENEGOTIATION_INFO_SCSV. */
  static final r J = a(CipherSuite.RENEGOTIATION_SCSV.id);

  /** JCA can run the suite's cipher. */
  boolean a() {
    return suite.isAvailable(suite.maxVersion);
  }

  @Override
  public String toString() {
    return suite.name;
  }
}
