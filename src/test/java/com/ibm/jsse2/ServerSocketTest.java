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

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** This provider's server socket (dc) against the JDK's SunJSSE client and this provider's client. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerSocketTest {
  private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

  /** A client context: the JDK's, or this provider's; both accept anonymous servers. */
  private static SSLContext client(boolean jdk) throws Exception {
    return jdk ? Peers.jdk(null) : Peers.ours(null, Peers.TRUST_ALL);
  }

  private static SSLSocket connect(SSLContext context, int port, String suite, String protocol) throws Exception {
    SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
    socket.setEnabledCipherSuites(new String[] {context.getProvider().getName().equals("SunJSSE")
        ? Peers.jdkName(suite) : suite});
    socket.setEnabledProtocols(new String[] {protocol});
    return socket;
  }

  private static Peers.EchoServer server(String suite, String protocol) throws Exception {
    return new Peers.EchoServer(Peers.ours(null, null), suite, protocol, s -> { });
  }

  @ParameterizedTest
  @CsvSource({
    "TLS_DH_anon_WITH_AES_128_CBC_SHA, TLSv1, true", "TLS_DH_anon_WITH_AES_128_CBC_SHA, TLSv1.2, true",
    "TLS_DH_anon_WITH_AES_128_GCM_SHA256, TLSv1.2, true", "TLS_DH_anon_WITH_AES_128_CBC_SHA, SSLv3, true",
    "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5, TLSv1, true", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA, TLSv1.2, true",
    "TLS_DH_anon_WITH_AES_128_CBC_SHA, TLSv1, false", "TLS_DH_anon_WITH_AES_128_GCM_SHA256, TLSv1.2, false",
    "TLS_DH_anon_WITH_AES_128_CBC_SHA, SSLv3, false", "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5, TLSv1, false",
    "TLS_ECDH_anon_WITH_AES_128_CBC_SHA, TLSv1.2, false"
  })
  void anonymousSuitesAndData(String suite, String protocol, boolean jdkClient) throws Exception {
    try (Peers.EchoServer server = server(suite, protocol);
        SSLSocket socket = connect(client(jdkClient), server.port(), suite, protocol)) {
      assertEquals("echo hello", Peers.exchange(socket, "hello"));
      assertEquals(protocol, server.session.getProtocol());
      assertEquals(suite, server.session.getCipherSuite());
    }
  }

  /** The second connection resumes; with session creation off only a resuming client is served. */
  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void resumptionAndSessionCreation(boolean jdkClient) throws Exception {
    SSLContext context = client(jdkClient);
    try (Peers.EchoServer server = server(SUITE, "TLSv1.2");
        SSLSocket first = connect(context, server.port(), SUITE, "TLSv1.2")) {
      assertEquals("echo one", Peers.exchange(first, "one"));
      server.socket.setEnableSessionCreation(false);
      try (SSLSocket second = connect(context, server.port(), SUITE, "TLSv1.2");
          SSLSocket fresh = connect(client(jdkClient), server.port(), SUITE, "TLSv1.2")) {
        assertEquals("echo two", Peers.exchange(second, "two"));
        assertArrayEquals(first.getSession().getId(), second.getSession().getId());
        assertThrows(SSLException.class, fresh::startHandshake);
      }
    }
  }

  /** The server's HelloRequest and the client's second startHandshake() both complete. */
  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void renegotiation(boolean jdkClient) throws Exception {
    try (Peers.EchoServer server = server(SUITE, "TLSv1.2");
        SSLSocket socket = connect(client(jdkClient), server.port(), SUITE, "TLSv1.2")) {
      AtomicInteger handshakes = new AtomicInteger();
      socket.addHandshakeCompletedListener(e -> handshakes.incrementAndGet());
      assertEquals("echo one", Peers.exchange(socket, "one"));
      assertEquals("echo renegotiate", Peers.exchange(socket, "renegotiate"));
      assertEquals("echo two", Peers.exchange(socket, "two"));
      socket.startHandshake();
      assertEquals("echo three", Peers.exchange(socket, "three"));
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
          s.setWantClientAuth(clientAuth == 1);
          s.setNeedClientAuth(clientAuth == 2);
        });
        SSLSocket socket = connect(client(true), server.port(), clientSuite, "TLSv1.2")) {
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
