/*
 * Drives the provider only through the public JSSE API. With two arguments it uses the default key
 * and trust managers and returns before the engines run. Otherwise the same context, built with no
 * key managers and a permissive trust manager, serves the loopback sockets and then the in-memory
 * engines. The server thread must be listening before the client connects, and it is joined before
 * the engines start so that the printed lines stay in order.
 */
package example;

import com.ibm.jsse2.JsseProvider;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Uses the provider as an application does. Without arguments its server and client sockets
 * exchange a line over loopback with an anonymous suite, then its client and server engines do a
 * handshake in memory; given HOST PORT, its client socket connects to that server.
 */
public class Example {
  /**
   * Both ends of every connection enable only this anonymous suite, so they agree on it without
   * any key store.
   */
  private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

  /** Anonymous suites show no certificate: this trust manager has none to check. */
  private static final X509TrustManager NO_CHAIN = new X509TrustManager() {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  };

  public static void main(String[] args) throws Exception {
    if (args.length == 2) {
      SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
      // Null arguments select the default key managers, trust managers and randomness, so the
      // remote server's certificate chain meets the default trust checks.
      context.init(null, null, null);
      try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(args[0], Integer.parseInt(args[1]))) {
        socket.startHandshake();
        print("client", socket.getSession());
        // The peer principal is read from the session that startHandshake completed.
        System.out.println("peer: " + socket.getSession().getPeerPrincipal());
      }
      return;
    }
    SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
    // No key managers are given, so the server has no certificate to offer. NO_CHAIN lets the
    // client accept the anonymous suite; ClientSocketTest shows that this provider's default trust
    // manager refuses such a suite.
    context.init(null, new TrustManager[] {NO_CHAIN}, null);
    // Port 0 lets the system choose a free port, which the client then reads back through
    // getLocalPort.
    try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
      server.setEnabledCipherSuites(new String[] {SUITE});
      // The server thread reads one line, echoes it back with a prefix and prints its session. Its
      // exceptions are printed rather than thrown, so main still reaches join.
      Thread serving = new Thread(() -> {
        try (SSLSocket socket = (SSLSocket) server.accept()) {
          String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
          socket.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
          print("server socket", socket.getSession());
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
      serving.start();
      try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
        socket.setEnabledCipherSuites(new String[] {SUITE});
        // The client writes before it reads, and the socket runs its handshake implicitly on that
        // first write, so no startHandshake call is needed.
        socket.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
        System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
        print("client socket", socket.getSession());
      }
      // Waits for the server thread to finish printing before the engines begin.
      serving.join();
    }
    engines(context);
  }

  /** A client and a server engine in memory: records go back and forth, delegated tasks run here. */
  private static void engines(SSLContext context) throws Exception {
    SSLEngine client = context.createSSLEngine("localhost", 443), server = context.createSSLEngine();
    client.setUseClientMode(true);
    server.setUseClientMode(false);
    client.setEnabledCipherSuites(new String[] {SUITE});
    server.setEnabledCipherSuites(new String[] {SUITE});
    // Each 64 KiB buffer holds records in flight in one direction. The client's wrap fills
    // toServer and the server's unwrap drains it, and the reverse holds for toClient. Both buffers
    // stay in write mode between steps.
    ByteBuffer toServer = ByteBuffer.allocate(1 << 16), toClient = ByteBuffer.allocate(1 << 16);
    client.beginHandshake();
    server.beginHandshake();
    // Each round lets each engine take one step, and the loop ends once neither engine is busy.
    // The cap of 100 rounds turns a stalled exchange into an exception instead of an endless loop.
    for (int round = 0; busy(client) || busy(server); round++) {
      if (round == 100) {
        throw new SSLException("The engines' handshake did not finish");
      }
      step(client, toClient, toServer);
      step(server, toServer, toClient);
    }
    print("client engine", client.getSession());
    print("server engine", server.getSession());
  }

  private static boolean busy(SSLEngine engine) {
    HandshakeStatus status = engine.getHandshakeStatus();
    // FINISHED also counts as done, alongside NOT_HANDSHAKING.
    return status != HandshakeStatus.NOT_HANDSHAKING && status != HandshakeStatus.FINISHED;
  }

  private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out) throws SSLException {
    switch (engine.getHandshakeStatus()) {
      case NEED_TASK:
        // All pending delegated tasks run on this thread before the status is read again.
        for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
          task.run();
        }
        break;
      case NEED_WRAP:
        // An empty source buffer means wrap writes only handshake records into out.
        engine.wrap(ByteBuffer.allocate(0), out);
        break;
      case NEED_UNWRAP:
        // The flip makes the buffered bytes readable. The compact then keeps any unread part of a
        // record for the next step and returns the buffer to write mode.
        in.flip();
        // Any application data in the output buffer is discarded, because only the handshake
        // matters here.
        engine.unwrap(in, ByteBuffer.allocate(1 << 15));
        in.compact();
        break;
      default:
        break;
    }
  }

  private static void print(String who, SSLSession session) {
    System.out.println(who + ": " + session.getProtocol() + " " + session.getCipherSuite());
  }
}
