package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Base of the dc handshaker: the state of one handshake under the names dc
 * uses, its hooks for the connection, keys, and ChangeCipherSpec with Finished.
 */
abstract class bc implements SSLConnection.Handshake {
  /** The enabled versions: f the lowest, g the highest. */
  static final class VersionRange {
    final ac f, g;

    VersionRange(ProtocolList list) {
      f = ac.a(list.minVersion.value);
      g = ac.a(list.maxVersion.value);
    }
  }

  ac a;
  final VersionRange b;
  final sc d;
  final cb e = new cb();
  final HandshakeInStream f = new HandshakeInStream(e);
  final HandshakeOutStream g;
  /** The highest message type received; 20 when done. */
  int h;
  /** The state of the delegated-task path. */
  int i = -1;
  final ec j;
  fc k, l;
  SSLSessionImpl m;
  final boolean n;
  final Map<String, p> o_2 = new LinkedHashMap<>();
  r r_2;
  r.c_ s;
  boolean t;
  final boolean u;
  final Debug D = Debug.getInstance();
  final int E = Debug.getIntProperty("com.ibm.jsse2.legacyRenegotiation", 0);
  final int J = Debug.getIntProperty("com.ibm.jsse2.secureRenegotiation", 0);
  final boolean O = Debug.getBooleanProperty("com.ibm.jsse2.trackServerCertificate", false);
  private final CipherSuiteList enabledSuites;

  /** verifyPeer: the peer proves its identity; isClient: this side is the client. */
  bc(ec context, sc connection, zb request, boolean verifyPeer, boolean isClient) {
    j = context;
    d = connection;
    b = new VersionRange(new ProtocolList(request.protocols));
    a = b.g;
    g = new HandshakeOutStream(connection, e);
    n = connection.isEngine();
    u = request.sessionCreation;
    enabledSuites = new CipherSuiteList(request.suites);
  }

  abstract void a(byte type, int length) throws IOException;

  /** The HelloRequest. */
  abstract db i();

  abstract void a(byte alert) throws SSLProtocolException;

  abstract ProtoSSLEngineResult.Status k() throws IOException;

  abstract ProtoSSLEngineResult.Status l() throws IOException;

  /** On an established connection a HelloRequest asks the client for a new handshake; it is not hashed. */
  @Override
  public void start() throws IOException {
    if (d.isEstablished()) {
      HandshakeOutStream out = new HandshakeOutStream(d, null);
      i().a(out);
      out.flush();
    }
  }

  @Override
  public HandshakeInStream input() {
    return f;
  }

  @Override
  public void message(byte type, int length) throws IOException {
    a(type, length);
  }

  @Override
  public void alert(byte level, byte description) throws SSLProtocolException {
    a(description);
  }

  @Override
  public Runnable task() {
    return j();
  }

  @Override
  public ProtoSSLEngineResult.Status status() throws IOException {
    return l();
  }

  @Override
  public ProtoSSLEngineResult.Status resume() throws IOException {
    return k();
  }

  @Override
  public boolean done() {
    return h == 20 && (!n || i == 20);
  }

  @Override
  public SSLSessionImpl session() {
    return m;
  }

  void a(ac version) {
    a = version;
    d.setVersion(version.y);
  }

  /** In a secure renegotiation the ClientHello must carry the client's last verify_data. */
  void a(db clientHello) throws IOException {
    ob info = (ob) ((db.d_) clientHello).u.a(ab.m);
    d.checkRenegotiationInfo(info == null ? null : info.c, false);
  }

  void a(r suite) {
    r_2 = suite;
    s = suite.i;
  }

  /** The suite is enabled and can be negotiated at this version. */
  boolean a(r suite, ac version) {
    return enabledSuites.contains(suite.suite) && suite.suite.isAvailable(version.y);
  }

  boolean b(r suite) {
    return a(suite, a);
  }

  /** The master secret from the premaster secret, then the keys. */
  void a(SecretKey preMaster, ac clientVersion) {
    m.setMasterSecret(d.installKeysFromPremaster(a.y, r_2.suite, preMaster, k.a, l.a, false));
  }

  /** Keys from a master secret. */
  void a(SecretKey master) {
    d.installKeys(a.y, r_2.suite, master, k.a, l.a, false);
  }

  void a(String message, GeneralSecurityException cause) throws SSLException {
    d.fatalWithCause((byte) 40, message, cause);
  }

  void a(db.e_ finished, boolean last) throws IOException {
    g.flush();
    d.changeCipherSpec();
    if (D != null) {
      finished.a(System.out);
    }
    finished.a(g);
    g.flush();
  }

  /** True if the task is absent or done; a failed task's error is thrown. */
  boolean a(String key) throws IOException {
    p task = o_2.get(key);
    if (task != null && task.d == 2) {
      throw task.e;
    }
    return task == null || task.d == 1;
  }

  /** The next delegated task that has not run, or null. */
  Runnable j() {
    for (p task : o_2.values()) {
      if (task.d == 0 && task instanceof Runnable) {
        return (Runnable) task;
      }
    }
    return null;
  }

  boolean m() {
    return d.hasPendingHandshakeData();
  }

  String a(int state) {
    return "state " + state;
  }

  /** Derives the keys from a resumed master secret, as a task. */
  class b_ extends p implements Runnable {
    private final SecretKey master;

    b_(SecretKey master) {
      this.master = master;
    }

    @Override
    public void run() {
      if (d == 0) {
        bc.this.a(master);
        d = 1;
      }
    }
  }
}
