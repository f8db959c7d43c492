/*
 * Checks this provider's client engine against a SunJSSE server engine with the Suite B property
 * set, handshaking both in memory through Peers.handshake.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The client engine in Suite B mode (128 bits). The setting is read once per JVM, so this class sets
 * it before any handshake (surefire gives each test class its own JVM).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SuiteBTest {
  static {
    // Set in the static initializer, which runs before any test method of this class.
    System.setProperty("com.ibm.jsse2.suiteB", "128");
  }

  /** Only the Suite B suite is offered; a server key on P-521 is refused. */
  @ParameterizedTest
  @ValueSource(strings = {"ec", "p521"})
  void onlySuiteBSuiteAndCurves(String keyStore) throws Exception {
    // The host and port only name the peer for the engine; no connection is made, since records
    // move in memory.
    SSLEngine client = Peers.ours(null, Peers.trust()).createSSLEngine("localhost", 4433);
    client.setUseClientMode(true);
    client.setEnabledProtocols(new String[] {"TLSv1.2"});
    SSLEngine server = Peers.jdk(keyStore).createSSLEngine();
    server.setUseClientMode(false);
    if (keyStore.equals("ec")) {
      Peers.handshake(client, server);
      assertEquals("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", client.getSession().getCipherSuite());
    } else {
      // The refusal surfaces as an SSLException whose whole message is the alert name.
      assertEquals("bad_certificate",
          assertThrows(SSLException.class, () -> Peers.handshake(client, server)).getMessage());
    }
  }
}
