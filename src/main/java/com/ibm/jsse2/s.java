/*
 * Holds cipher suites as r objects in order, read from the wire or given by the caller, and writes
 * them back through CipherSuiteList.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** A cipher suite list of ServerHandshaker and EngineClientHandshaker. */
final class s {
  private final List<r> suites;

  s(List<r> suites) {
    // The given list is stored, not copied, so k() edits the caller's list, which must be mutable.
    this.suites = suites;
  }

  /** Reads cipher_suites, keeping the supported ones. */
  s(HandshakeInStream in) throws SSLProtocolException {
    byte[] ids = in.getBytes16();
    suites = new ArrayList<>();
    // Ids are big-endian byte pairs. An odd trailing byte is ignored, and unknown ids are dropped
    // while the order of the rest is kept.
    for (int i = 0; i + 1 < ids.length; i += 2) {
      r suite = r.a((ids[i] & 0xff) << 8 | ids[i + 1] & 0xff);
      if (suite != null) {
        suites.add(suite);
      }
    }
  }

  boolean a(r suite) {
    return suites.contains(suite);
  }

  Iterator<r> b() {
    return suites.iterator();
  }

  Iterable<r> c() {
    return suites;
  }

  void a(HandshakeOutStream out) {
    new CipherSuiteList(suites.stream().map(suite -> suite.suite).toList()).send(out);
  }

  /** Suite B (RFC 6460): only the ECDHE_ECDSA GCM suite of the mode's security level. */
  void k() {
    // Mode 2 keeps only 0xc02c and any other mode keeps only 0xc02b, so the list ends up empty if
    // that suite was absent.
    suites.removeIf(suite -> suite.suite.id != (EngineClientSettings.suiteB == 2 ? 0xc02c : 0xc02b));
  }

  int d() {
    return suites.size();
  }
}
