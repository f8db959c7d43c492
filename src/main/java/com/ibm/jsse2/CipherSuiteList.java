/*
 * Holds suites in order, built from a single suite, a list or names (where an unknown name throws
 * through forName), and writes them out as a 2-byte byte count followed by 2-byte ids.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of cipher suites, as enabled or as offered in a hello. */
final class CipherSuiteList {
  private final List<CipherSuite> suites;

  CipherSuiteList(CipherSuite suite) {
    this(Collections.singletonList(suite));
  }

  /**
   * The list is stored as given, not copied, so later changes the caller makes to it show up here.
   */
  CipherSuiteList(List<CipherSuite> suites) {
    this.suites = suites;
  }

  CipherSuiteList(String[] names) {
    suites = new ArrayList<>();
    for (String name : names) {
      suites.add(CipherSuite.forName(name));
    }
  }

  boolean contains(CipherSuite suite) {
    return suites.contains(suite);
  }

  void send(HandshakeOutStream out) {
    // The length is in bytes, two per suite: three suites write 6, then three ids.
    out.putInt16(2 * suites.size());
    for (CipherSuite suite : suites) {
      out.putInt16(suite.id);
    }
  }
}
