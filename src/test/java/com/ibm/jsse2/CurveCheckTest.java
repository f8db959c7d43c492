/*
 * Sets curveCheck in a static initializer, so the value is in place before any handshake in this
 * class. It then expects this provider's client engine to fail against a JDK server whose key
 * comes from the "p521" store. The exception message is just the bad_certificate alert name.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The client engine with curveCheck 2 (Suite B curves), set before any handshake as in SuiteBTest. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CurveCheckTest {
  static {
    // A static block runs when the class loads, ahead of every test in it.
    System.setProperty("com.ibm.jsse2.curveCheck", "2");
  }

  @Test
  void serverKeyOnP521IsRefused() throws Exception {
    String suite = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA";
    SSLEngine client = EngineClientTest.client(Peers.ours(null, Peers.trust()), suite, "TLSv1.2");
    SSLEngine server = EngineClientTest.jdkServer(Peers.jdk("p521"), suite);
    assertEquals("bad_certificate",
        assertThrows(SSLException.class, () -> Peers.handshake(client, server)).getMessage());
  }
}
