/*
 * Runs a TLS_KRB5 handshake from this provider's client engine over a plain socket. start brings
 * up a Kerby KDC on a free TCP port and writes a krb5.conf that points at it. It then logs the
 * client principal in and starts KerberosTlsServer with the service keys taken from an exported
 * keytab. The engine is driven inside Subject.doAs, so the client's Kerberos credentials come from
 * that Subject, and an empty Subject makes the handshake fail.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * This provider's client engine (EngineClientHandshaker) with TLS_KRB5_WITH_RC4_128_SHA, a Kerby
 * KDC and the stand-in server.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
@SuppressWarnings("removal")
class KerberosTest {
  private static final String CLIENT = "client@EXAMPLE.COM", SERVICE = "host/localhost@EXAMPLE.COM";
  private static SimpleKdcServer kdc;
  private static KerberosTlsServer server;
  private static Subject subject;

  @BeforeAll
  static void start() throws Exception {
    File work = Files.createTempDirectory("kdc").toFile();
    int port;
    // Binding port 0 finds a free port, and the socket is closed before the KDC binds that port
    // for TCP.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    kdc = new SimpleKdcServer();
    kdc.setWorkDir(work);
    kdc.setKdcRealm("EXAMPLE.COM");
    kdc.setKdcHost("localhost");
    // The KDC listens on TCP only, and udp_preference_limit = 1 in krb5.conf makes the client use
    // TCP as well.
    kdc.setAllowUdp(false);
    kdc.setKdcTcpPort(port);
    kdc.init();
    kdc.start();
    kdc.createPrincipal(CLIENT, "secret");
    kdc.createPrincipal(SERVICE);
    File keytab = new File(work, "service.keytab");
    // The service principal's keys are written to a keytab, from which the server later reads
    // them.
    kdc.exportPrincipal(SERVICE, keytab);
    File conf = new File(work, "krb5.conf");
    // dns_canonicalize_hostname = false keeps localhost as written, so it matches the host part of
    // the service principal.
    Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
        + " dns_canonicalize_hostname = false\n[realms]\n EXAMPLE.COM = {\n  kdc = localhost:" + port + "\n }\n");
    // The property must be set before login, because the Kerberos login module reads the
    // configuration then.
    System.setProperty("java.security.krb5.conf", conf.getPath());
    // The callback answers only the password prompt; the principal is fixed by the module option
    // in the configuration.
    LoginContext login = new LoginContext("client", null, callbacks -> {
      ((PasswordCallback) callbacks[0]).setPassword("secret".toCharArray());
    }, new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("principal", CLIENT))};
      }
    });
    login.login();
    subject = login.getSubject();
    server = new KerberosTlsServer(KeyTab.getInstance(keytab).getKeys(new KerberosPrincipal(SERVICE)));
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    kdc.stop();
  }

  /** Runs the engine's handshake over the socket, as the given Subject; returns the engine. */
  private static SSLEngine handshake(SSLContext context, Socket socket, Subject as) throws Exception {
    SSLEngine engine = context.createSSLEngine("localhost", server.port());
    engine.setUseClientMode(true);
    engine.setEnabledCipherSuites(new String[] {"TLS_KRB5_WITH_RC4_128_SHA"});
    ByteBuffer in = ByteBuffer.allocate(1 << 16), app = ByteBuffer.allocate(1 << 15);
    try {
      Subject.doAs(as, (PrivilegedExceptionAction<Void>) () -> {
        engine.beginHandshake();
        // The engine wraps whenever it asks to; any other status reads a record from the socket. A
        // FINISHED result from unwrap ends the loop at once.
        for (HandshakeStatus status; (status = engine.getHandshakeStatus()) != HandshakeStatus.NOT_HANDSHAKING; ) {
          if (status == HandshakeStatus.NEED_WRAP) {
            ByteBuffer out = ByteBuffer.allocate(1 << 15);
            engine.wrap(ByteBuffer.allocate(0), out);
            // Only the bytes that wrap produced, up to out's position, are written to the socket.
            socket.getOutputStream().write(out.array(), 0, out.position());
          } else if (unwrap(engine, socket.getInputStream(), in, app).getHandshakeStatus() == HandshakeStatus.FINISHED) {
            break;
          }
        }
        return null;
      });
    } catch (PrivilegedActionException e) {
      // The PrivilegedActionException is unwrapped, so callers see the engine's own exception,
      // such as the SSLProtocolException the last test expects.
      throw e.getException();
    }
    return engine;
  }

  /** Unwraps one record into app, reading from the socket until it is whole. */
  private static SSLEngineResult unwrap(SSLEngine engine, InputStream socket, ByteBuffer in, ByteBuffer app)
      throws Exception {
    while (true) {
      // in stays in write mode between calls: it is flipped to unwrap, then compacted so that
      // bytes of a following record wait for the next call.
      in.flip();
      SSLEngineResult result = engine.unwrap(in, app);
      in.compact();
      if (result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
        return result;
      }
      // Reads straight into the backing array after the current position, then moves the position
      // past the new bytes.
      int n = socket.read(in.array(), in.position(), in.remaining());
      // End of stream before a whole record ends the handshake with an exception.
      if (n < 0) {
        throw new SSLException("Connection closed");
      }
      in.position(in.position() + n);
    }
  }

  @Test
  void handshakeDataResumptionAndSubjectCheck() throws Exception {
    SSLContext context = Peers.ours(null, Peers.TRUST_ALL);
    byte[] id;
    try (Socket socket = new Socket("localhost", server.port())) {
      SSLEngine engine = handshake(context, socket, subject);
      assertEquals("TLS_KRB5_WITH_RC4_128_SHA", engine.getSession().getCipherSuite());
      assertEquals(new KerberosPrincipal(SERVICE), engine.getSession().getPeerPrincipal());
      assertEquals(new KerberosPrincipal(CLIENT), engine.getSession().getLocalPrincipal());
      ByteBuffer out = ByteBuffer.allocate(1 << 15), app = ByteBuffer.allocate(1 << 15);
      // Sends one application record; the assertion below expects the same text to come back.
      engine.wrap(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8)), out);
      socket.getOutputStream().write(out.array(), 0, out.position());
      unwrap(engine, socket.getInputStream(), ByteBuffer.allocate(1 << 16), app);
      // app's position is the count of decrypted bytes.
      assertEquals("hello", new String(app.array(), 0, app.position(), StandardCharsets.UTF_8));
      id = engine.getSession().getId();
    }
    try (Socket socket = new Socket("localhost", server.port())) {
      // A new socket with the same context must resume the first session and keep its id.
      assertArrayEquals(id, handshake(context, socket, subject).getSession().getId());
    }
    try (Socket socket = new Socket("localhost", server.port())) {
      // An empty Subject holds no Kerberos credentials, so the client handshake fails with
      // SSLProtocolException.
      assertThrows(SSLProtocolException.class, () -> handshake(context, socket, new Subject()));
    }
  }
}
