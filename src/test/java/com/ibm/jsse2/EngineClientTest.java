/*
 * Pairs this provider's client engine with a JDK server engine and drives both in memory through
 * Peers.handshake, Peers.pump and Peers.send. The client and jdkServer helpers are also used by
 * CurveCheckTest. Each test checks the negotiated session, data in both directions, or the exact
 * failure message.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** This provider's client engine (EngineClientHandshaker) against the JDK's server engine, in memory. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EngineClientTest {
  static SSLEngine client(SSLContext ours, String suite, String protocol) {
    // The host localhost becomes the engine's peer host, and HTTPS endpoint identification checks
    // the server certificate against it.
    SSLEngine engine = ours.createSSLEngine("localhost", 4433);
    engine.setUseClientMode(true);
    engine.setEnabledCipherSuites(new String[] {suite});
    engine.setEnabledProtocols(new String[] {protocol});
    return engine;
  }

  static SSLEngine jdkServer(SSLContext context, String suite) {
    SSLEngine engine = context.createSSLEngine();
    // Protocols are left at the JDK defaults, so the client's single enabled protocol decides the
    // version.
    engine.setUseClientMode(false);
    engine.setEnabledCipherSuites(new String[] {suite});
    return engine;
  }

  @ParameterizedTest
  @CsvSource({
    "TLS_RSA_WITH_AES_128_CBC_SHA, TLSv1.2, rsa", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLSv1, rsa",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, TLSv1.2, ec", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, TLSv1.2, ec",
    "TLS_DH_anon_WITH_AES_128_CBC_SHA, TLSv1,", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA, TLSv1.2,"
  })
  void keyExchangesAndData(String suite, String protocol, String keyStore) throws Exception {
    // An empty keyStore column means an anonymous suite, which gets TRUST_ALL and a server with no
    // key store.
    TrustManager trust = keyStore == null ? Peers.TRUST_ALL : Peers.trust();
    SSLEngine client = client(Peers.ours(null, trust), suite, protocol);
    SSLEngine server = jdkServer(Peers.jdk(keyStore), suite);
    Peers.handshake(client, server);
    assertEquals(suite, client.getSession().getCipherSuite());
    assertEquals(protocol, client.getSession().getProtocol());
    assertEquals("hello", Peers.send(client, server, "hello"));
    assertEquals("hi", Peers.send(server, client, "hi"));
  }

  /** Client certificate and CertificateVerify on TLS 1.2, resumption, and both kinds of renegotiation. */
  @Test
  void clientCertificateResumptionAndRenegotiation() throws Exception {
    String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    SSLContext ours = Peers.ours(Peers.anyKeyType("rsa"), Peers.trust()), jdk = Peers.jdk("rsa");
    SSLEngine client = client(ours, suite, "TLSv1.2"), server = jdkServer(jdk, suite);
    // Requiring client authentication makes the client send its certificate and, on TLS 1.2, a
    // CertificateVerify.
    server.setNeedClientAuth(true);
    Peers.handshake(client, server);
    assertEquals("CN=localhost", server.getSession().getPeerPrincipal().getName());

    // A new engine pair built from the same two contexts resumes the cached session, so both
    // client sessions share an id.
    SSLEngine client2 = client(ours, suite, "TLSv1.2"), server2 = jdkServer(jdk, suite);
    Peers.handshake(client2, server2);
    assertArrayEquals(client.getSession().getId(), client2.getSession().getId());

    // beginHandshake on a connected client engine starts a client renegotiation, and pump moves
    // its records both ways until it settles.
    client.beginHandshake();
    Peers.pump(client, server);
    // beginHandshake on the server engine starts a server-initiated renegotiation. The send that
    // follows shows that the connection still carries data.
    server.beginHandshake();
    Peers.pump(client, server);
    assertEquals("still", Peers.send(client, server, "still"));
  }

  @ParameterizedTest
  @CsvSource({"rsa, true", "other, false"})
  void endpointIdentification(String keyStore, boolean passes) throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    SSLEngine client = client(Peers.ours(null, Peers.trust()), suite, "TLSv1.2");
    SSLParameters params = client.getSSLParameters();
    params.setEndpointIdentificationAlgorithm("HTTPS");
    client.setSSLParameters(params);
    SSLEngine server = jdkServer(Peers.jdk(keyStore), suite);
    if (passes) {
      Peers.handshake(client, server);
    } else {
      // A host-name mismatch must surface with exactly this message.
      assertEquals("certificate_expired: No name matching localhost found",
          assertThrows(SSLException.class, () -> Peers.handshake(client, server)).getMessage());
    }
  }

  /** Without trackServerCertificate a renegotiation that meets another server certificate fails. */
  @Test
  void otherCertificateOnRenegotiation() throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    SSLEngine client = client(Peers.ours(null, Peers.trust()), suite, "TLSv1.2"), server = jdkServer(Peers.jdkRsaThenOther(), suite);
    Peers.handshake(client, server);
    // Invalidating on the server side stops resumption, so the renegotiation is a full handshake
    // in which jdkRsaThenOther presents its other certificate.
    server.getSession().invalidate();
    client.beginHandshake();
    SSLException e = assertThrows(SSLException.class, () -> Peers.pump(client, server));
    assertTrue(e.getMessage().contains("bad_certificate"), e.getMessage());
  }
}
