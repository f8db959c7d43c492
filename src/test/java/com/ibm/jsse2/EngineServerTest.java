/*
 * Pairs this provider's server engine with a JDK client engine on an anonymous suite and drives
 * the exchange by hand where needed. This exposes the server engine's buffer statuses, its
 * delegated tasks and how a failure becomes an alert. clientHello produces the client's first
 * flight so that single unwrap and wrap calls can be tested step by step.
 */
package com.ibm.jsse2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** This provider's server engine (ServerHandshaker with delegated tasks) against the JDK's client engine, in memory. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EngineServerTest {
  /**
   * An anonymous suite lets the server run with no key managers and no trust managers.
   */
  private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

  private static SSLEngine client(SSLContext jdk) {
    SSLEngine engine = jdk.createSSLEngine("localhost", 4433);
    engine.setUseClientMode(true);
    engine.setEnabledCipherSuites(new String[] {SUITE});
    engine.setEnabledProtocols(new String[] {"TLSv1.2"});
    return engine;
  }

  private static SSLEngine server(SSLContext ours) {
    SSLEngine engine = ours.createSSLEngine();
    engine.setUseClientMode(false);
    engine.setEnabledCipherSuites(new String[] {SUITE});
    return engine;
  }

  /** The client's first flight, ready to be read. */
  private static ByteBuffer clientHello(SSLEngine client) throws SSLException {
    ByteBuffer net = ByteBuffer.allocate(1 << 15);
    // beginHandshake followed by one wrap produces the ClientHello records. The flip then sets the
    // buffer for reading.
    client.beginHandshake();
    client.wrap(ByteBuffer.allocate(0), net);
    return net.flip();
  }

  @Test
  void handshakeDataAndResumption() throws Exception {
    SSLContext jdk = Peers.jdk(null), ours = Peers.ours(null, null);
    SSLEngine client = client(jdk), server = server(ours);
    Peers.handshake(client, server);
    assertEquals(SUITE, server.getSession().getCipherSuite());
    assertEquals("TLSv1.2", server.getSession().getProtocol());
    assertEquals("hello", Peers.send(client, server, "hello"));
    assertEquals("hi", Peers.send(server, client, "hi"));

    SSLEngine client2 = client(jdk), server2 = server(ours);
    Peers.handshake(client2, server2);
    // The second pair is built from the same contexts, so both sides must report the first
    // session's id.
    assertArrayEquals(server.getSession().getId(), server2.getSession().getId());
    assertArrayEquals(client.getSession().getId(), client2.getSession().getId());
    assertEquals("again", Peers.send(client2, server2, "again"));
    assertEquals("back", Peers.send(server2, client2, "back"));
  }

  /** A part of a record is not consumed; a flight that does not fit is not produced. */
  @Test
  void underflowAndOverflow() throws Exception {
    SSLEngine client = client(Peers.jdk(null)), server = server(Peers.ours(null, null));
    ByteBuffer hello = clientHello(client);
    ByteBuffer app = ByteBuffer.allocate(1 << 15);
    // Limit 3 is shorter than a record header, and one byte short of the whole flight leaves a
    // record incomplete. Both must underflow without consuming anything; a 200-byte flight, for
    // example, is tried at 3 and at 199.
    for (int size : new int[] {3, hello.remaining() - 1}) {
      // Working on a duplicate leaves hello's own position untouched for the full unwrap that
      // follows.
      SSLEngineResult result = server.unwrap(hello.duplicate().limit(size), app);
      assertEquals(Status.BUFFER_UNDERFLOW, result.getStatus());
      assertEquals(0, result.bytesConsumed());
    }
    SSLEngineResult result = server.unwrap(hello, app);
    assertEquals(Status.OK, result.getStatus());
    // The server handles the ClientHello in a delegated task, and once that task runs it is ready
    // to write.
    assertEquals(HandshakeStatus.NEED_TASK, result.getHandshakeStatus());
    server.getDelegatedTask().run();
    assertEquals(HandshakeStatus.NEED_WRAP, server.getHandshakeStatus());
    // 20 bytes cannot hold the server's flight. The engine reports overflow and writes nothing,
    // leaving the position at 0.
    ByteBuffer small = ByteBuffer.allocate(20);
    result = server.wrap(ByteBuffer.allocate(0), small);
    assertEquals(Status.BUFFER_OVERFLOW, result.getStatus());
    assertEquals(0, small.position());
    result = server.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(1 << 15));
    assertEquals(Status.OK, result.getStatus());
    assertTrue(result.bytesProduced() > 0);
  }

  /**
   * A handshake that fails in a delegated task, for want of a common suite or because the task throws (here the trust
   * manager): the client receives the alert, and the server's next wrap after it throws.
   */
  @ParameterizedTest
  @CsvSource({"TLS_DH_anon_WITH_AES_128_CBC_SHA, handshake_failure", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA, internal_error"})
  void failureInATaskReachesTheApplication(String serverSuite, String alert) throws Exception {
    // A proxy trust manager whose every method throws IllegalStateException.
    TrustManager broken = (TrustManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {X509TrustManager.class}, (proxy, method, args) -> {
          throw new IllegalStateException("broken");
        });
    SSLEngine client = client(Peers.jdk(null)), server = server(Peers.ours(null, broken));
    // The client offers only ECDH_anon. A DH_anon server therefore has no common suite and fails
    // with handshake_failure. An ECDH_anon server agrees on the suite but then meets the broken
    // trust manager, which client authentication brings into the handshake, and fails with
    // internal_error.
    client.setEnabledCipherSuites(new String[] {"TLS_ECDH_anon_WITH_AES_128_CBC_SHA"});
    server.setEnabledCipherSuites(new String[] {serverSuite});
    server.setWantClientAuth(true);
    ByteBuffer app = ByteBuffer.allocate(1 << 15), net = ByteBuffer.allocate(1 << 15);
    server.unwrap(clientHello(client), app);
    // Tasks run until none remain, and the trust manager's exception is swallowed so that only the
    // engine's state is checked afterwards.
    for (Runnable task; (task = server.getDelegatedTask()) != null; ) {
      try {
        task.run();
      } catch (IllegalStateException e) {
        // the broken trust manager
      }
    }
    assertEquals(HandshakeStatus.NEED_WRAP, server.getHandshakeStatus());
    // The first wrap after the failure writes the alert into net. The next wrap throws, and its
    // message names the alert.
    server.wrap(ByteBuffer.allocate(0), net);
    SSLException e = assertThrows(SSLHandshakeException.class, () -> server.wrap(ByteBuffer.allocate(0), app));
    assertTrue(e.getMessage().contains(alert), e.getMessage());
    // The client unwrapping that alert must fail with the same alert name.
    e = assertThrows(SSLException.class, () -> client.unwrap(net.flip(), app));
    assertTrue(e.getMessage().contains(alert), e.getMessage());
  }

  /** A record that is not TLS fails the handshake; wrap then delivers the alert. */
  @Test
  void badRecordSendsAlert() throws Exception {
    SSLEngine server = server(Peers.ours(null, null));
    // A 6-byte record with handshake content type 22, version bytes 9,9, length 1 and one body
    // byte.
    ByteBuffer bad = ByteBuffer.wrap(new byte[] {22, 9, 9, 0, 1, 0});
    assertThrows(SSLException.class, () -> server.unwrap(bad, ByteBuffer.allocate(1 << 15)));
    ByteBuffer net = ByteBuffer.allocate(1 << 15);
    // The following wrap emits the alert and closes the outbound side. Byte 0 is the alert content
    // type 21, and byte 5, the first body byte after the header, is level 2 (fatal).
    assertEquals(Status.CLOSED, server.wrap(ByteBuffer.allocate(0), net).getStatus());
    assertEquals(21, net.get(0));
    assertEquals(2, net.get(5));
    assertTrue(server.isOutboundDone());
  }
}
