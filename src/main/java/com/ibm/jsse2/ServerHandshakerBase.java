/*
 * Holds the server-side handshake state and routes the handshaker's generic hooks to abstract
 * methods that subclasses implement: fatalAlert goes to a(byte), getHandshakeStatus to l and
 * processTasks to k. The constructor fixes the enabled version range and suites, and starts the
 * working version a at the highest enabled one. Later, a(ac) and a(r) record the negotiated
 * version and suite. The key-installing methods read the suite from r_2, the randoms from k and l
 * and the session from m, so all of those must be set first. done needs h at 20, and for an engine
 * also i at 20.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Base of ServerHandshaker: the state of one handshake under the names ServerHandshaker
 * uses, and its hooks for the connection and keys.
 */
abstract class ServerHandshakerBase extends HandshakerBase {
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
  /**
   * These are captured once, after super returns, so each holds the inherited field's value or
   * reference as it was at construction; later reassignment of the inherited field is not seen
   * here.
   */
  final HandshakeHash e = handshakeHash;
  final HandshakeInStream f = input;
  final HandshakeOutStream g = output;
  /** The highest message type received; 20 when done. */
  int h;
  /** The state of the delegated-task path. */
  int i = -1;
  final ec j;
  HelloRandom k, l;
  SSLSessionImpl m;
  final boolean n;
  final Map<String, HandshakeTask> o_2 = tasks;
  r r_2;
  r.KeyExchange s;
  boolean t;
  final boolean u;
  final Debug D = debug;
  final int E = legacyRenegotiationMode;
  final int J = secureRenegotiationMode;
  final boolean O = trackServerCertificate;
  private final CipherSuiteList enabledSuites;

  /** verifyPeer: the peer proves its identity; isClient: this side is the client. */
  ServerHandshakerBase(ec context, sc connection, HandshakeRequest request, boolean verifyPeer, boolean isClient) {
    super(connection, Debug.getInstance());
    j = context;
    d = connection;
    b = new VersionRange(new ProtocolList(request.protocols));
    // Starts at the highest enabled version; a(ac) replaces it once a version is picked.
    a = b.g;
    n = connection.isEngine();
    u = request.sessionCreation;
    enabledSuites = new CipherSuiteList(request.suites);
  }

  /** The HelloRequest. */
  abstract Message i();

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
  void fatalAlert(byte description) throws SSLProtocolException {
    a(description);
  }

  @Override
  ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
    return l();
  }

  @Override
  ProtoSSLEngineResult.Status processTasks() throws IOException {
    return k();
  }

  @Override
  public boolean done() {
    // For an engine with h at 20 and i still at -1, this stays false until the task path sets i to
    // 20.
    return h == 20 && (!n || i == 20);
  }

  @Override
  public SSLSessionImpl session() {
    return m;
  }

  void a(ac version) {
    a = version;
    // Keeps the connection's version in step with a.
    d.setVersion(version.y);
  }

  /** In a secure renegotiation the ClientHello must carry the client's last verify_data. */
  void a(Message clientHello) throws IOException {
    verifyRenegotiationInfo(((Message.ClientHello) clientHello).u, false);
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
    // Checks against the current version a, so the result depends on whether a(ac) has already
    // run.
    return a(suite, a);
  }

  /** The master secret from the premaster secret, then the keys. */
  void a(SecretKey preMaster, ac clientVersion) {
    // Uses the negotiated version and suite with randoms k.a and l.a; the returned master secret
    // is stored in session m.
    m.setMasterSecret(d.installKeysFromPremaster(a.y, r_2.suite, preMaster, k.a, l.a, false));
  }

  /** Keys from a master secret. */
  @Override
  void a(SecretKey master) {
    d.installKeys(a.y, r_2.suite, master, k.a, l.a, false);
  }

  void a(String message, GeneralSecurityException cause) throws SSLException {
    d.fatalWithCause((byte) 40, message, cause);
  }

  boolean a(String key) throws IOException {
    return isTaskDone(key);
  }

  Runnable j() {
    return task();
  }

  boolean m() {
    return d.hasPendingHandshakeData();
  }

  String a(int state) {
    return "state " + state;
  }
}
