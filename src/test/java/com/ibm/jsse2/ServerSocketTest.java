/*
 * Runs this provider's server sockets against SunJSSE client sockets. The servers are
 * Peers.EchoServer instances built with no key or trust managers, so only anonymous suites can be
 * agreed. Each test connects with connect and trades lines with Peers.exchange. It then checks the
 * client's results and the session the server recorded for its last answered line.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** This provider's server socket (ServerHandshaker) against the JDK's SunJSSE client. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerSocketTest {
  private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

  /**
   * The client gets the JDK's name for the suite, so an export suite is offered as SSL_ while the
   * server keeps the TLS_ name. No handshake happens here; the first write or startHandshake
   * starts it.
   */
  private static SSLSocket connect(SSLContext context, int port, String suite, String protocol) throws Exception {
    SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
    socket.setEnabledCipherSuites(new String[] {Peers.jdkName(suite)});
    socket.setEnabledProtocols(new String[] {protocol});
    return socket;
  }

  private static Peers.EchoServer server(String suite, String protocol) throws Exception {
    return new Peers.EchoServer(Peers.ours(null, null), suite, protocol, s -> { });
  }

  @ParameterizedTest
  @CsvSource({
    "TLS_DH_anon_WITH_AES_128_CBC_SHA, TLSv1.2", "TLS_DH_anon_WITH_AES_128_GCM_SHA256, TLSv1.2",
    "TLS_DH_anon_WITH_AES_128_CBC_SHA, SSLv3", "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5, TLSv1",
    "TLS_ECDH_anon_WITH_AES_128_CBC_SHA, TLSv1.2"
  })
  void anonymousSuitesAndData(String suite, String protocol) throws Exception {
    try (Peers.EchoServer server = server(suite, protocol);
        SSLSocket socket = connect(Peers.jdk(null), server.port(), suite, protocol)) {
      assertEquals("echo hello", Peers.exchange(socket, "hello"));
      // server.session was stored before the echo was written, so it is set once the answer has
      // been read. Its suite name is compared with the unconverted TLS_ name.
      assertEquals(protocol, server.session.getProtocol());
      assertEquals(suite, server.session.getCipherSuite());
    }
  }

  /** The second connection resumes; with session creation off only a resuming client is served. */
  @Test
  void resumptionAndSessionCreation() throws Exception {
    // One client context serves first and second, so its session cache lets second offer first's
    // session; fresh has a new context and so has nothing to resume.
    SSLContext context = Peers.jdk(null);
    try (Peers.EchoServer server = server(SUITE, "TLSv1.2");
        SSLSocket first = connect(context, server.port(), SUITE, "TLSv1.2")) {
      assertEquals("echo one", Peers.exchange(first, "one"));
      // Turned off after first has completed its handshake, so only later handshakes are affected.
      server.socket.setEnableSessionCreation(false);
      try (SSLSocket second = connect(context, server.port(), SUITE, "TLSv1.2");
          SSLSocket fresh = connect(Peers.jdk(null), server.port(), SUITE, "TLSv1.2")) {
        assertEquals("echo two", Peers.exchange(second, "two"));
        assertArrayEquals(first.getSession().getId(), second.getSession().getId());
        // The refusal reaches the client as a handshake_failure alert.
        assertEquals("Received fatal alert: handshake_failure",
            assertThrows(SSLException.class, fresh::startHandshake).getMessage());
      }
    }
  }

  /** The server's HelloRequest and the client's second startHandshake() both complete. */
  @Test
  void renegotiation() throws Exception {
    try (Peers.EchoServer server = server(SUITE, "TLSv1.2");
        SSLSocket socket = connect(Peers.jdk(null), server.port(), SUITE, "TLSv1.2")) {
      AtomicInteger handshakes = new AtomicInteger();
      // Three handshakes are expected: the first, the one the server starts on "renegotiate", and
      // the client's explicit one below.
      socket.addHandshakeCompletedListener(e -> handshakes.incrementAndGet());
      assertEquals("echo one", Peers.exchange(socket, "one"));
      assertEquals("echo renegotiate", Peers.exchange(socket, "renegotiate"));
      assertEquals("echo two", Peers.exchange(socket, "two"));
      socket.startHandshake();
      assertEquals("echo three", Peers.exchange(socket, "three"));
      // Waits at most 100 times 20 ms, two seconds, for the third notice.
      for (int i = 0; i < 100 && handshakes.get() < 3; i++) {
        Thread.sleep(20); // the JDK tells its listeners from another thread
      }
      assertEquals(3, handshakes.get());
    }
  }

  /** Want: no certificate, still served. Need: the anonymous suites are refused. No common suite: refused. */
  @ParameterizedTest
  @CsvSource({"1, " + SUITE, "2, " + SUITE, "0, TLS_RSA_WITH_AES_128_CBC_SHA"})
  void clientAuthAndSuiteChoice(int clientAuth, String clientSuite) throws Exception {
    try (Peers.EchoServer server = new Peers.EchoServer(Peers.ours(null, null), SUITE, "TLSv1.2", s -> {
          // clientAuth 1 asks for a client certificate, 2 requires one and 0 does neither; with 0
          // the client offers only an RSA suite the server has not enabled.
          s.setWantClientAuth(clientAuth == 1);
          s.setNeedClientAuth(clientAuth == 2);
        });
        SSLSocket socket = connect(Peers.jdk(null), server.port(), clientSuite, "TLSv1.2")) {
      if (clientAuth == 1) {
        assertEquals("echo hello", Peers.exchange(socket, "hello"));
        assertThrows(SSLPeerUnverifiedException.class, server.session::getPeerPrincipal);
      } else {
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class, socket::startHandshake);
        assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
      }
    }
  }
}
