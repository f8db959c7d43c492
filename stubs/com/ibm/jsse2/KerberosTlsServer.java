/*
 * Accepts loopback connections one at a time on a daemon thread, and a Connection serves each one
 * to its end before the next accept. Master secrets are kept per session id in a map shared across
 * connections, so a later connection can resume. At the client's ChangeCipherSpec the connection
 * switches its read cipher to the one derived from the master secret.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.kerberos.KerberosKey;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;

/**
 * Stand-in for a TLS server with Kerberos cipher suites (RFC 2712), which cannot be had: the JDK
 * dropped them and this provider's server (ServerHandshaker) never chooses one. On loopback it serves
 * TLS_KRB5_WITH_RC4_128_SHA: ServerHello and ServerHelloDone, the premaster secret decrypted from the
 * ClientKeyExchange with the service key from the KDC, ChangeCipherSpec and Finished both ways, then it
 * echoes data. A session whose id comes back is resumed. It reuses this project's record layer and
 * messages; it checks nothing of the ticket beyond decrypting it, and sends no alerts.
 */
final class KerberosTlsServer implements AutoCloseable {
  private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
  private final KerberosKey[] serviceKeys;
  private final SecureRandom random = new SecureRandom();
  private final ec context = new ec();
  private final Map<SessionId, SecretKey> sessions = new ConcurrentHashMap<>();

  KerberosTlsServer(KerberosKey[] serviceKeys) throws Exception {
    this.serviceKeys = serviceKeys;
    context.engineInit(null, null, random);
    Thread thread = new Thread(() -> {
      while (!listener.isClosed()) {
        try (Socket socket = listener.accept()) {
          new Connection(socket).serve();
        } catch (IOException | GeneralSecurityException | KrbException e) {
          // the connection ends
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  int port() {
    return listener.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    listener.close();
  }

  private final class Connection {
    private final DataInputStream in;
    private final OutputStream out;
    /** Writes the records; this side reads them with its own cipher. */
    private final sc conn = new sc(context, false, false);
    private final HandshakeHash hash = new HandshakeHash();
    private final HandshakeInStream messages = new HandshakeInStream(hash);
    private final HandshakeOutStream flight = new HandshakeOutStream(conn, hash);
    private CipherBox read = CipherBox.NULL;
    private CipherBox pendingRead;

    Connection(Socket socket) throws IOException {
      in = new DataInputStream(socket.getInputStream());
      out = socket.getOutputStream();
    }

    void serve() throws IOException, GeneralSecurityException, KrbException {
      Message.ClientHello hello = new Message.ClientHello(messages, next(1));
      messages.digestNow();
      r suite = r.a(0x20);
      if (!hello.c().a(suite)) {
        throw new SSLHandshakeException("No Kerberos suite offered");
      }
      ac version = hello.p;
      conn.setVersion(version.y);
      Message.ServerHello serverHello = new Message.ServerHello();
      serverHello.p = version;
      serverHello.q = new HelloRandom(random);
      serverHello.s = suite;
      SecretKey master = sessions.get(hello.r);
      serverHello.r_2 = master != null ? hello.r : new SessionId(random);
      if (hello.u.a(ab.m) != null || hello.c().a(r.J)) {
        serverHello.u.a(ob.e);
      }
      serverHello.a(flight);
      if (master == null) {
        new Message.ServerHelloDone().a(flight);
        send();
        next(16);
        byte[] ticket = messages.getBytes16();
        messages.getBytes16();
        SecretKey preMaster = new SecretKeySpec(decrypt(ticket, messages.getBytes16()), "TlsPremasterSecret");
        master = TlsCrypto.masterSecret(version.y, suite.k.a, preMaster, hello.q.a, serverHello.q.a);
        keys(version, suite, master, hello, serverHello);
        clientFinished(version, suite, master);
        messages.digestNow();
        serverFinished(version, suite, master);
        sessions.put(serverHello.r_2, master);
      } else {
        keys(version, suite, master, hello, serverHello);
        serverFinished(version, suite, master);
        clientFinished(version, suite, master);
      }
      for (byte[] data; (data = record(23)) != null; ) {
        conn.writeApp(data, 0, data.length);
        send();
      }
    }

    /** The premaster secret: the ticket opened with the service key gives the session key that opens it. */
    private byte[] decrypt(byte[] ticketBytes, byte[] encrypted) throws KrbException {
      EncryptedData part = KrbCodec.decode(ticketBytes, Ticket.class).getEncryptedEncPart();
      for (KerberosKey key : serviceKeys) {
        if (key.getKeyType() == part.getEType().getValue()) {
          EncryptionKey serviceKey = new EncryptionKey(key.getKeyType(), key.getEncoded(), key.getVersionNumber());
          EncryptionKey sessionKey = KrbCodec.decode(EncryptionHandler.decrypt(part, serviceKey,
              KeyUsage.KDC_REP_TICKET), EncTicketPart.class).getKey();
          return EncryptionHandler.decrypt(KrbCodec.decode(encrypted, EncryptedData.class), sessionKey,
              KeyUsage.NONE);
        }
      }
      throw new KrbException("No service key for the ticket");
    }

    private void keys(ac version, r suite, SecretKey master, Message.ClientHello hello, Message.ServerHello serverHello)
        throws GeneralSecurityException {
      conn.installKeys(version.y, suite.suite, master, hello.q.a, serverHello.q.a, false);
      pendingRead = TlsCrypto.keys(version.y, suite.suite, master, hello.q.a, serverHello.q.a, false, random)[0];
    }

    private void clientFinished(ac version, r suite, SecretKey master) throws IOException {
      if (record(20) == null) {
        throw new SSLHandshakeException("No ChangeCipherSpec");
      }
      read = pendingRead;
      next(20);
      if (!new Message.Finished(version, messages, suite).a(hash, 1, master)) {
        throw new SSLHandshakeException("Bad client Finished");
      }
    }

    private void serverFinished(ac version, r suite, SecretKey master) throws IOException {
      flight.flush();
      conn.changeCipherSpec();
      new Message.Finished(version, hash, 2, master, suite).a(flight);
      send();
    }

    /** The next handshake message, of this type; the client sends one per record. */
    private int next(int type) throws IOException {
      byte[] message = record(22);
      if (message == null || message[0] != type) {
        throw new SSLHandshakeException("Expected handshake message " + type);
      }
      messages.next(message, true);
      return message.length - 4;
    }

    /** The data of the next record, which must be of this type; null at the end. */
    private byte[] record(int type) throws IOException {
      byte[] record = new byte[5];
      try {
        in.readFully(record);
      } catch (IOException e) {
        return null;
      }
      byte[] whole = new byte[5 + ((record[3] & 0xff) << 8 | record[4] & 0xff)];
      System.arraycopy(record, 0, whole, 0, 5);
      in.readFully(whole, 5, whole.length - 5);
      // A record of another type is read in full and then dropped with null, whereas a TLS server
      // answers an unexpected record type with a fatal unexpected_message alert.
      if (record[0] != type) {
        return null;
      }
      try {
        return read.open(record[0], whole, 5, whole.length - 5);
      } catch (GeneralSecurityException e) {
        throw new SSLHandshakeException("Bad record: " + e.getMessage());
      }
    }

    private void send() throws IOException {
      flight.flush();
      out.write(conn.takeOutbound());
      out.flush();
    }
  }
}
