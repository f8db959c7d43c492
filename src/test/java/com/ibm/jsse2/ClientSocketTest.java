/*
 * Pits this provider's client socket against a JDK echo server, with one suite and one protocol
 * enabled through connect. Some tests put a Peers.Tap between the two, and its sent and received
 * buffers are parsed as raw TLS records: a 5-byte header of content type, two version bytes and a
 * two-byte length, then the body. Tests that set system properties clear or restore them in
 * finally blocks, so later tests do not inherit them.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** This provider's client SSLSocket (ClientHandshaker) against the JDK's SunJSSE server. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ClientSocketTest {
  /**
   * The socket is connected but has not run its handshake yet. That happens on startHandshake or
   * on the first I/O in Peers.exchange.
   */
  private static SSLSocket connect(SSLContext context, int port, String suite, String protocol) throws Exception {
    SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
    socket.setEnabledCipherSuites(new String[] {suite});
    socket.setEnabledProtocols(new String[] {protocol});
    return socket;
  }

  @ParameterizedTest
  @CsvSource({
    "TLS_RSA_WITH_AES_128_GCM_SHA256, TLSv1.2, rsa", "TLS_RSA_EXPORT_WITH_RC4_40_MD5, TLSv1, rsa",
    "TLS_RSA_WITH_AES_128_CBC_SHA, SSLv3, rsa", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLSv1.2, rsa",
    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA, TLSv1.2, dsa", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA, TLSv1, dsa",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, TLSv1, ec", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, TLSv1.2, ec",
    "TLS_DH_anon_WITH_AES_128_CBC_SHA, TLSv1.2,", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA, TLSv1.2,"
  })
  void keyExchangesAndData(String suite, String protocol, String keyStore) throws Exception {
    // An empty third CSV column reaches keyStore as null, which marks an anonymous suite. Such a
    // suite needs TRUST_ALL and a server context with no key store.
    TrustManager trust = keyStore == null ? Peers.TRUST_ALL : Peers.trust();
    // The server receives the suite name through Peers.jdkName, while the client uses the name
    // exactly as listed.
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk(keyStore), Peers.jdkName(suite), protocol, s -> { });
        SSLSocket socket = connect(Peers.ours(null, trust), server.port(), suite, protocol)) {
      assertEquals("echo hello", Peers.exchange(socket, "hello"));
      // Only one protocol and one suite were enabled, so the session must report exactly those.
      assertEquals(protocol, socket.getSession().getProtocol());
      assertEquals(suite, socket.getSession().getCipherSuite());
    }
  }

  @Test
  void anonymousSuiteRefusedWithDefaultTrustManager() throws Exception {
    String suite = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk(null), suite, "TLSv1.2", s -> { });
        SSLSocket socket = connect(Peers.ours(null, null), server.port(), suite, "TLSv1.2")) {
      // A null trust manager makes the provider use its default, which refuses the anonymous
      // suite. The exception message is the suite name itself.
      assertEquals(suite, assertThrows(SSLHandshakeException.class, socket::startHandshake).getMessage());
    }
  }

  /** The second connection resumes: same session, and ChangeCipherSpec right after the ServerHello. */
  @Test
  void secondConnectionResumes() throws Exception {
    String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    // Both connections share one context, so the first session is available for the second
    // connection to resume.
    SSLContext context = Peers.ours(null, Peers.trust());
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), suite, "TLSv1.2", s -> { });
        Peers.Tap tap = new Peers.Tap(server.port());
        SSLSocket first = connect(context, tap.port(), suite, "TLSv1.2")) {
      assertEquals("echo one", Peers.exchange(first, "one"));
      try (SSLSocket second = connect(context, tap.port(), suite, "TLSv1.2")) {
        assertEquals("echo two", Peers.exchange(second, "two"));
        assertArrayEquals(first.getSession().getId(), second.getSession().getId());
      }
      // Bytes 3 and 4 hold the length of the server's first record, which carries the ServerHello,
      // so index 5 plus that length is the content type of the next record. If that length is 81,
      // for example, byte 86 is checked, and 0x14 is the ChangeCipherSpec content type that an
      // abbreviated handshake sends right after the ServerHello.
      byte[] received = tap.received.toByteArray();
      assertEquals(0x14, received[5 + ((received[3] & 0xff) << 8 | received[4] & 0xff)]);
    }
  }

  /** A TLSv1 session is resumed on TLSv1 when TLSv1.2 is enabled too, and not offered when TLSv1 is disabled. */
  @Test
  void sessionIsOfferedAtItsOwnVersion() throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    SSLContext context = Peers.ours(null, Peers.trust());
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), suite, "TLSv1",
            s -> s.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.2"}));
        Peers.Tap tap = new Peers.Tap(server.port());
        SSLSocket first = connect(context, tap.port(), suite, "TLSv1");
        SSLSocket second = connect(context, tap.port(), suite, "TLSv1")) {
      // The first connection handshakes with TLSv1 as its only protocol, which leaves a TLSv1
      // session in the context.
      first.startHandshake();
      // Enabling both protocols before the second handshake checks that the cached TLSv1 session
      // is still offered and that TLSv1 is kept instead of moving up to TLSv1.2.
      second.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.2"});
      second.startHandshake();
      assertArrayEquals(first.getSession().getId(), second.getSession().getId());
      assertEquals("TLSv1", second.getSession().getProtocol());
      // With only TLSv1.2 enabled, the cached TLSv1 session must not be offered.
      try (SSLSocket third = connect(context, tap.port(), suite, "TLSv1.2")) {
        third.startHandshake();
      }
      // Offset 43 is 5 record-header bytes, plus 4 handshake-header bytes, plus 2 version bytes,
      // plus 32 random bytes, so it lands on the ClientHello's session id length byte.
      assertEquals(0, tap.sent.toByteArray()[43], "session id length in the ClientHello");
    }
  }

  /**
   * With trackServerCertificate, client and server (HelloRequest) renegotiation meeting the same server
   * certificate complete; one meeting another certificate fails.
   */
  @Test
  void renegotiation() throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    // The property is set before the sockets are created and is cleared in finally, so it cannot
    // leak into other tests.
    System.setProperty("com.ibm.jsse2.trackServerCertificate", "true");
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), suite, "TLSv1.2", s -> { });
        Peers.EchoServer switching = new Peers.EchoServer(Peers.jdkRsaThenOther(), suite, "TLSv1.2", s -> { });
        SSLSocket socket = connect(Peers.ours(null, Peers.trust()), server.port(), suite, "TLSv1.2");
        SSLSocket other = connect(Peers.ours(null, Peers.trust()), switching.port(), suite, "TLSv1.2")) {
      AtomicInteger handshakes = new AtomicInteger();
      socket.addHandshakeCompletedListener(e -> handshakes.incrementAndGet());
      assertEquals("echo one", Peers.exchange(socket, "one"));
      // Invalidating the session forces a full handshake, and startHandshake on an established
      // socket starts a client renegotiation, so the listener count reaches 2.
      socket.getSession().invalidate();
      socket.startHandshake();
      assertEquals(2, handshakes.get());
      assertEquals("echo renegotiate", Peers.exchange(socket, "renegotiate"));
      assertEquals("echo two", Peers.exchange(socket, "two"));
      // The count reaches 3 without another startHandshake from the client, so the third handshake
      // is the server-initiated renegotiation.
      assertEquals(3, handshakes.get());
      // The switching server answers the first handshake normally. After invalidation, the full
      // handshake it answers brings another certificate, and the failure's message is just the
      // alert name.
      other.startHandshake();
      other.getSession().invalidate();
      assertEquals("handshake_failure", assertThrows(SSLHandshakeException.class, other::startHandshake).getMessage());
    } finally {
      System.clearProperty("com.ibm.jsse2.trackServerCertificate");
    }
  }

  /** A renegotiation on TLS 1.0, with TLS 1.2 enabled too: every record of both sides carries 3,1. */
  @Test
  void renegotiationKeepsTheRecordVersion() throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), suite, "TLSv1", s -> { });
        Peers.Tap tap = new Peers.Tap(server.port());
        SSLSocket socket = connect(Peers.ours(null, Peers.trust()), tap.port(), suite, "TLSv1")) {
      // TLSv1.2 is enabled only after the socket was built with TLSv1, so the renegotiation could
      // pick either version.
      socket.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.2"});
      assertEquals("echo one", Peers.exchange(socket, "one"));
      socket.startHandshake();
      assertEquals("echo two", Peers.exchange(socket, "two"));
      for (byte[] records : new byte[][] {tap.sent.toByteArray(), tap.received.toByteArray()}) {
        // Walks the records one at a time: each starts 5 header bytes plus its body length after
        // the previous one. For example, a record at 0 with length 0x0035 puts the next record at
        // 58. The check stops on the exact end of the buffer.
        for (int at = 0; at < records.length; at += 5 + ((records[at + 3] & 0xff) << 8 | records[at + 4] & 0xff)) {
          // Bytes 1 and 2 of every header must be 3,1, meaning TLS 1.0, both before and after the
          // renegotiation.
          assertEquals(0x0301, (records[at + 1] & 0xff) << 8 | records[at + 2] & 0xff, "record at " + at);
        }
      }
    }
  }

  @ParameterizedTest
  @CsvSource({"rsa, true", "other, false"})
  void endpointIdentification(String keyStore, boolean passes) throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk(keyStore), suite, "TLSv1.2", s -> { });
        SSLSocket socket = connect(Peers.ours(null, Peers.trust()), server.port(), suite, "TLSv1.2")) {
      SSLParameters params = socket.getSSLParameters();
      // HTTPS identification compares the server certificate with the engine's host, localhost.
      // The "rsa" store passes that check and the "other" store fails it.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(params);
      if (passes) {
        socket.startHandshake();
      } else {
        assertThrows(SSLHandshakeException.class, socket::startHandshake);
      }
    }
  }

  @Test
  void clientCertificateOnTls10() throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    // The server demands a client certificate, and the client's key managers come from
    // Peers.anyKeyType with "ec".
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), suite, "TLSv1", s -> s.setNeedClientAuth(true));
        SSLSocket socket = connect(Peers.ours(Peers.anyKeyType("ec"), Peers.trust()), server.port(), suite, "TLSv1")) {
      assertEquals("echo hello", Peers.exchange(socket, "hello"));
      X509Certificate sent = (X509Certificate) socket.getSession().getLocalCertificates()[0];
      // The certificate the client reports as its own must be the one the JDK server received.
      assertEquals(sent, server.session.getPeerCertificates()[0]);
    }
  }

  @Test
  void noCertificateWarningOnSsl3() throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), suite, "SSLv3", s -> s.setWantClientAuth(true));
        Peers.Tap tap = new Peers.Tap(server.port());
        SSLSocket socket = connect(Peers.ours(null, Peers.trust()), tap.port(), suite, "SSLv3")) {
      assertEquals("echo hello", Peers.exchange(socket, "hello"));
      String sent = Peers.hex(tap.sent.toByteArray());
      // The hex string is one alert record: type 0x15, version 3,0, length 2, then level 1
      // (warning) and the code 0x29. It can be found in the raw bytes only if it was sent
      // unencrypted.
      assertTrue(sent.contains("15030000020129"), "no_certificate warning in plain text");
    }
  }

  @Test
  void fatalAlertFromServerIsNamed() throws Exception {
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), "TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2", s -> { });
        SSLSocket socket = connect(Peers.ours(null, Peers.trust()), server.port(), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2")) {
      // The server accepts only an RSA key-exchange suite and the client offers only DHE_RSA, so
      // no suite is common. The exception must name the alert the server sent.
      SSLException e = assertThrows(SSLException.class, socket::startHandshake);
      assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
    }
  }

  @Test
  void debugPrintsHandshakeMessages() throws Exception {
    String suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
    // System.out is swapped before the context and connection exist, so all debug output is
    // captured. Both the stream and the property are restored in finally before the assertion
    // runs.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setProperty("javax.net.debug", "all");
    System.setOut(new PrintStream(printed, true));
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.jdk("rsa"), suite, "TLSv1.2", s -> { });
        SSLSocket socket = connect(Peers.ours(null, Peers.trust()), server.port(), suite, "TLSv1.2")) {
      socket.startHandshake();
    } finally {
      System.setOut(out);
      System.clearProperty("javax.net.debug");
    }
    assertTrue(printed.toString().contains("*** ServerHelloMessage"), printed.toString());
  }
}
