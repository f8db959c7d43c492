/*
 * Shared helpers for the provider's tests. They load the PKCS12 stores under src/test/resources
 * into key and trust managers, and build SSLContexts of this provider or of SunJSSE from them. Two
 * engines are handshaken in memory by handshake, which calls pump, which alternates turn between
 * them over two buffers; send then moves one record of data. EchoServer and Tap are socket peers
 * that run on daemon threads. The echo server records the session of the last line it answered,
 * and the tap relays connections to another port while keeping the bytes sent each way.
 */
package com.ibm.jsse2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/** Key material of the tests, a line-echoing server, and a tap that records what a client sends. */
final class Peers {
  /**
   * The same password opens every test store and the key entries inside it, in both store and
   * keys.
   */
  static final char[] PASSWORD = "changeit".toCharArray();

  /** Accepts every chain, and none: what anonymous suites need. */
  static final X509TrustManager TRUST_ALL = new X509TrustManager() {
    // Both checks return without throwing, which is how a trust manager accepts a chain, so any
    // chain passes.
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // An empty array rather than null, so callers that loop over the accepted issuers simply
      // find none.
      return new X509Certificate[0];
    }
  };

  private Peers() {
  }

  /**
   * Reads src/test/resources/<name>.p12 relative to the working directory, so tests must run from
   * the project root; store("trust") opens trust.p12. The try block closes the stream even when
   * load fails.
   */
  static KeyStore store(String name) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("src/test/resources/" + name + ".p12")) {
      store.load(in, PASSWORD);
    }
    return store;
  }

  static KeyManager[] keys(String name) throws Exception {
    // SunX509 is given the store and the same password for its key entries; callers take element
    // [0] of the result as the X509KeyManager.
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(store(name), PASSWORD);
    return factory.getKeyManagers();
  }

  /** Trusts the certificates of all test key stores; a plain X509TrustManager, as an application may write. */
  static TrustManager trust() throws Exception {
    TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
    factory.init(store("trust"));
    // The PKIX factory yields one X509TrustManager for the trust store, and every method below
    // forwards to it unchanged.
    X509TrustManager jdk = (X509TrustManager) factory.getTrustManagers()[0];
    // The anonymous wrapper exposes only the three X509TrustManager methods, so a context given it
    // cannot reach the JDK manager's extended socket or engine checks.
    return new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdk.checkClientTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdk.checkServerTrusted(chain, authType);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return jdk.getAcceptedIssuers();
      }
    };
  }

  /** A plain X509KeyManager that offers its one key whatever key type is asked for. */
  static KeyManager anyKeyType(String name) throws Exception {
    // The wrapped manager comes from the store of the same name, so that store must hold an entry
    // whose alias is the name; anyKeyType("ec") answers "ec" even when asked for an RSA key.
    X509KeyManager keys = (X509KeyManager) keys(name)[0];
    return new X509KeyManager() {
      @Override
      public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return name;
      }

      @Override
      public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return name;
      }

      @Override
      public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {name};
      }

      @Override
      public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] {name};
      }

      @Override
      public X509Certificate[] getCertificateChain(String alias) {
        // Lookups go to the wrapped manager with the alias that the choose methods returned.
        return keys.getCertificateChain(alias);
      }

      @Override
      public PrivateKey getPrivateKey(String alias) {
        return keys.getPrivateKey(alias);
      }
    };
  }

  /** A context of this provider. */
  static SSLContext ours(KeyManager keys, TrustManager trust) throws Exception {
    // The provider is passed as an object, so it need not be registered with
    // java.security.Security.
    SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
    // A null manager is passed as a null array, not as an array holding null.
    context.init(keys == null ? null : new KeyManager[] {keys}, trust == null ? null : new TrustManager[] {trust}, null);
    return context;
  }

  /** A SunJSSE context with the given key store (or none). */
  static SSLContext jdk(String keyStore) throws Exception {
    // SunJSSE, looked up by name, is the independent peer that these tests check the provider
    // against.
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    // Without a key store the key managers are null, so this context has no key of its own, which
    // is what a client of the anonymous suites needs. It always trusts the certificates in
    // trust.p12.
    context.init(keyStore == null ? null : keys(keyStore), new TrustManager[] {trust()}, null);
    return context;
  }

  /** A SunJSSE context that serves rsa's certificate on its first handshake and other's on the next ones. */
  static SSLContext jdkRsaThenOther() throws Exception {
    // Key managers of the stores rsa and other; each holds its key under its store's name as
    // alias.
    X509KeyManager rsa = (X509KeyManager) keys("rsa")[0], other = (X509KeyManager) keys("other")[0];
    KeyManager switching = new X509ExtendedKeyManager() {
      // Counts calls that asked for an RSA key, shared by socket and engine use of this manager.
      private int handshakes;

      @Override
      public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // Only an RSA request gets an alias, so other key types find none. The first RSA request
        // gets "rsa" and each later one gets "other". Because the counter advances per call, the
        // switch lines up with handshakes only while each handshake asks once.
        return keyType.equals("RSA") ? handshakes++ == 0 ? "rsa" : "other" : null;
      }

      @Override
      public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        // Engines reach the same choice and the same counter through the socket variant.
        return chooseServerAlias(keyType, issuers, null);
      }

      @Override
      public X509Certificate[] getCertificateChain(String alias) {
        return (alias.equals("rsa") ? rsa : other).getCertificateChain(alias);
      }

      @Override
      public PrivateKey getPrivateKey(String alias) {
        return (alias.equals("rsa") ? rsa : other).getPrivateKey(alias);
      }

      // The client and listing methods return null, because this manager is only used on the
      // server side.
      @Override
      public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
      }

      @Override
      public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return null;
      }

      @Override
      public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
      }
    };
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(new KeyManager[] {switching}, null, null);
    return context;
  }

  /** The JDK names export suites with SSL_. */
  static String jdkName(String suite) {
    // Only a leading TLS_RSA_EXPORT or TLS_DH_anon_EXPORT is rewritten:
    // TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 becomes SSL_DH_anon_EXPORT_WITH_RC4_40_MD5, while
    // TLS_DH_anon_WITH_AES_128_CBC_SHA is returned unchanged.
    return suite.replaceFirst("^TLS_(RSA_EXPORT|DH_anon_EXPORT)", "SSL_$1");
  }

  /**
   * Two lowercase digits per byte with no separator, and a negative byte prints as its unsigned
   * value, so {0x0a, (byte) 0xff} gives "0aff".
   */
  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) {
      out.append(String.format("%02x", b));
    }
    return out.toString();
  }

  /** Pumps records between two engines in memory, running their delegated tasks, until both handshakes finish. */
  static void handshake(SSLEngine client, SSLEngine server) throws SSLException {
    // Both engines are told to start before any record moves, so each is handshaking when pump
    // first asks its status.
    client.beginHandshake();
    server.beginHandshake();
    pump(client, server);
  }

  /** Runs both engines until both report FINISHED. */
  static void pump(SSLEngine client, SSLEngine server) throws SSLException {
    // One 64 KiB buffer per direction, kept in write mode between turns: the sender's wrap appends
    // to it and the receiver's unwrap drains it from the front.
    ByteBuffer toServer = ByteBuffer.allocate(1 << 16), toClient = ByteBuffer.allocate(1 << 16);
    boolean clientDone = false, serverDone = false;
    // At most 50 rounds, each giving the client and then the server one turn. FINISHED appears
    // only on the result of the step that ends a handshake, so each engine's flag is ORed and kept
    // once seen.
    for (int round = 0; round < 50 && !(clientDone && serverDone); round++) {
      clientDone |= turn(client, toClient, toServer);
      serverDone |= turn(server, toServer, toClient);
    }
    // A handshake still open after 50 rounds ends here instead of looping, for example when both
    // engines wait to unwrap and neither has anything to wrap.
    if (!(clientDone && serverDone)) {
      throw new SSLException("Handshake did not finish");
    }
  }

  /** Wraps a text on one engine and unwraps it on the other. */
  static String send(SSLEngine from, SSLEngine to, String text) throws SSLException {
    // Both handshakes must be done and the text must fit in one record, since there is exactly one
    // wrap and one unwrap.
    ByteBuffer net = ByteBuffer.allocate(from.getSession().getPacketBufferSize());
    from.wrap(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), net);
    net.flip();
    ByteBuffer app = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
    to.unwrap(net, app);
    // The decoded bytes run from the start of app up to its position after the unwrap.
    return new String(app.array(), 0, app.position(), StandardCharsets.UTF_8);
  }

  /** One engine does all it can with what it has received; true if it reported FINISHED. */
  private static boolean turn(SSLEngine engine, ByteBuffer in, ByteBuffer out) throws SSLException {
    // Application data decoded during a turn lands here and is dropped, since only handshake
    // progress matters.
    ByteBuffer sink = ByteBuffer.allocate(1 << 15);
    boolean finished = false;
    while (true) {
      SSLEngineResult result;
      HandshakeStatus status = engine.getHandshakeStatus();
      // Delegated tasks run on this thread until none is left, and the status is then read again,
      // since finishing the tasks changes what the engine needs next.
      if (status == HandshakeStatus.NEED_TASK) {
        for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
          task.run();
        }
        continue;
      } else if (status == HandshakeStatus.NEED_WRAP) {
        // With an empty source, wrap during the handshake produces only handshake records, which
        // are appended to the peer's input buffer.
        result = engine.wrap(ByteBuffer.allocate(0), out);
      } else if (status == HandshakeStatus.NEED_UNWRAP || in.position() > 0) {
        in.flip();
        result = engine.unwrap(in, sink);
        in.compact();
      } else {
        // With nothing to wrap, no unwrap requested and no bytes waiting, this engine is idle
        // until the peer sends.
        return finished;
      }
      status = result.getHandshakeStatus();
      finished |= status == HandshakeStatus.FINISHED;
      // When no bytes moved, as with an unwrap holding only part of a record or a wrap into a full
      // buffer, the turn passes to the other engine. A result that needs a task loops instead, so
      // the task runs at once.
      if (result.bytesConsumed() + result.bytesProduced() == 0 && status != HandshakeStatus.NEED_TASK) {
        return finished;
      }
    }
  }

  /** Writes a line and reads the answer. */
  static String exchange(SSLSocket socket, String line) throws IOException {
    // The newline matters because the server reads lines. A fresh reader on each call is enough,
    // since the server writes exactly one line for each line it receives.
    socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
  }

  /**
   * A server socket that answers each line with "echo " and the line; on the
   * line "renegotiate" it first starts a new handshake.
   */
  static final class EchoServer implements AutoCloseable {
    /**
     * Left open to tests, which change settings such as session creation while the server runs.
     */
    final SSLServerSocket socket;
    /**
     * Volatile because connection threads write it and the test thread reads it; it holds the
     * session of the last line answered on any connection.
     */
    volatile SSLSession session;

    EchoServer(SSLContext context, String suite, String protocol, Consumer<SSLServerSocket> setup) throws IOException {
      // Port 0 takes a free port, which port() reports.
      socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
      socket.setEnabledCipherSuites(new String[] {suite});
      socket.setEnabledProtocols(new String[] {protocol});
      // The caller's settings are applied before the accept thread starts, so even the first
      // connection sees them.
      setup.accept(socket);
      Thread thread = new Thread(this::serve);
      thread.setDaemon(true);
      thread.start();
    }

    private void serve() {
      // Once close() closes the socket, accept throws, the exception is ignored and the loop test
      // ends the thread.
      while (!socket.isClosed()) {
        try {
          SSLSocket s = (SSLSocket) socket.accept();
          // Each connection gets its own thread, so a connection left open and blocked in readLine
          // does not stop the next from being accepted, as the resumption test needs.
          Thread thread = new Thread(() -> echo(s));
          thread.setDaemon(true);
          thread.start();
        } catch (IOException e) {
          // closed
        }
      }
    }

    private void echo(SSLSocket s) {
      // The try closes the client socket when the peer ends the stream or any step fails.
      try (s) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
          // Stored before the answer is written, so a client that has read its echo finds the
          // session of that line; after a renegotiation it is the new session.
          session = s.getSession();
          if (line.equals("renegotiate")) {
            // The echo of "renegotiate" is written only after startHandshake returns.
            s.startHandshake();
          }
          s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
        }
      } catch (Exception e) {
        // the client sees the failure
      }
    }

    int port() {
      return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }

  /** Relays connections to a port and keeps what each side sent on the latest one. */
  static final class Tap implements AutoCloseable {
    private final ServerSocket listener = new ServerSocket(0);
    // each connection has its own: a previous connection's late bytes do not mix into the latest one's
    volatile ByteArrayOutputStream sent = new ByteArrayOutputStream(), received = new ByteArrayOutputStream();

    Tap(int target) throws IOException {
      Thread thread = new Thread(() -> {
        while (!listener.isClosed()) {
          try {
            Socket client = listener.accept();
            Socket server = new Socket("localhost", target);
            ByteArrayOutputStream toServer = new ByteArrayOutputStream(), toClient = new ByteArrayOutputStream();
            // The fields switch to the new connection's streams before its relays start, so none
            // of its bytes land in the previous connection's record.
            sent = toServer;
            received = toClient;
            // Two one-way relays run here. Each closes its destination when its source ends, which
            // makes the opposite relay's read fail and close the other socket, so both connections
            // end together.
            start(() -> copy(server, client, toClient));
            start(() -> copy(client, server, toServer));
          } catch (IOException e) {
            // closed
          }
        }
      });
      thread.setDaemon(true);
      thread.start();
    }

    private static void start(Runnable task) {
      Thread thread = new Thread(task);
      thread.setDaemon(true);
      thread.start();
    }

    private static void copy(Socket from, Socket to, ByteArrayOutputStream record) {
      try {
        InputStream in = from.getInputStream();
        OutputStream out = to.getOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
          // Bytes are recorded before they are forwarded, so anything the other side has read is
          // already in the record.
          synchronized (record) {
            record.write(buf, 0, n);
          }
          out.write(buf, 0, n);
        }
      } catch (IOException e) {
        // connection closed
      } finally {
        try {
          to.close();
        } catch (IOException e) {
          // already closed
        }
      }
    }

    int port() {
      return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
      // Only the listener is closed; relays of open connections go on until their sockets end.
      listener.close();
    }
  }
}
