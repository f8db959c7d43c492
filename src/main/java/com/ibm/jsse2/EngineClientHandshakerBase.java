/*
 * Holds the client-side state of one handshake, run over either a socket or an engine, and passes
 * the subclass's calls on to the shared connection. The constructor copies the requested
 * protocols, suites and session-creation flag. start sends the ClientHello that the subclass
 * builds, and a HelloRequest restarts the same path. The subclass later records the chosen suite,
 * version, randoms and session here. The key-installing methods read all of these together, so
 * they must be set before keys are derived.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Base of EngineClientHandshaker: the state of one client handshake under the
 * names EngineClientHandshaker uses, and its hooks for the connection and keys.
 */
abstract class EngineClientHandshakerBase extends HandshakerBase {
  static final Debug L = Debug.getInstance();
  static final boolean X = trackServerCertificate();

  ac a;
  /** The signature algorithms this side accepts in a ServerKeyExchange. */
  final Collection<kc> f = kc.e();
  /** The server's signature algorithms from its CertificateRequest. */
  Collection<kc> g;
  final SSLSocketImpl l;
  final SSLEngineImpl m;
  final HandshakeHash n = handshakeHash;
  final HandshakeInStream o_2 = input;
  final HandshakeOutStream p = output;
  /** The highest message type handled; 19 while waiting for the server's Finished. */
  byte q;
  final ec s;
  HelloRandom t, u;
  SSLSessionImpl v;
  r x;
  r.KeyExchange y;
  boolean z;
  final boolean A;
  final int N = legacyRenegotiationMode;
  final int S = secureRenegotiationMode;
  private final ProtocolList protocols;
  /**
   * Filled once in the constructor in the request's order. b(r) checks membership against it and
   * k() hands out copies, so callers can filter without changing it.
   */
  private final List<r> suites = new ArrayList<>();
  /**
   * Captured when the handshaker is built, so g() returns the creating thread's context rather
   * than that of the thread that later runs the handshake.
   */
  private final AccessControlContext accessContext = AccessController.getContext();

  EngineClientHandshakerBase(SSLSocketImpl socket, sc conn, HandshakeRequest request, boolean verifyPeer,
      boolean isClient, ac version, boolean secureEmptyRenegoInfoExt) {
    // Exactly one of l and m is non-null after construction, depending on which public constructor
    // is used.
    this(socket, null, conn, request, version);
  }

  EngineClientHandshakerBase(SSLEngineImpl engine, sc conn, HandshakeRequest request, boolean verifyPeer,
      boolean isClient, ac version, boolean secureEmptyRenegoInfoExt) {
    this(null, engine, conn, request, version);
  }

  private EngineClientHandshakerBase(SSLSocketImpl socket, SSLEngineImpl engine, sc conn, HandshakeRequest request,
      ac version) {
    super(conn, L);
    l = socket;
    m = engine;
    s = (ec) conn.context;
    protocols = new ProtocolList(request.protocols);
    // Each name becomes a suite id, then an r, in the caller's order.
    for (String name : request.suites) {
      suites.add(r.a(CipherSuite.forName(name).id));
    }
    A = request.sessionCreation;
    a = version;
  }

  /** The ClientHello. */
  abstract Message w() throws SSLException;

  /** A warning alert came during the handshake. */
  abstract void b(byte description) throws SSLProtocolException;

  @Override
  public void start() throws IOException {
    Message hello = w();
    send(hello::a, hello::a);
  }

  @Override
  void fatalAlert(byte description) throws SSLProtocolException {
    b(description);
  }

  @Override
  public boolean done() {
    // The handshake counts as done only when q reaches 20, the TLS Finished message type.
    return q == 20;
  }

  @Override
  public SSLSessionImpl session() {
    return v;
  }

  String a() {
    return conn.getPeerHost();
  }

  /** The connection, for the Kerberos key exchange. */
  sc c() {
    return (sc) conn;
  }

  int d() {
    return conn.getPeerPort();
  }

  /** The version offered, for the trace. */
  ac e() {
    return a;
  }

  String f() {
    return conn.identificationAlgorithm;
  }

  /** The caller's access control context, whose Subject holds Kerberos credentials. */
  AccessControlContext g() {
    return accessContext;
  }

  Collection<kc> i() {
    return f;
  }

  /** A new list of the enabled suites (EngineClientHandshaker may filter it). */
  s k() {
    return new s(new ArrayList<>(suites));
  }

  /** A HelloRequest: a new ClientHello. */
  void v() throws IOException {
    start();
  }

  void a(byte description) {
    conn.warning(description);
  }

  void a(byte description, String message) throws SSLException {
    conn.fatal(description, message);
  }

  void a(byte description, Exception cause) throws SSLException {
    conn.fatalWithCause(description, cause.getMessage(), cause);
  }

  void a(byte description, String message, Exception cause) throws SSLException {
    conn.fatalWithCause(description, message, cause);
  }

  void a(String message, Exception cause) throws SSLException {
    // 40 is the TLS handshake_failure alert code, used when the caller names no alert.
    conn.fatalWithCause((byte) 40, message, cause);
  }

  void a(r suite) {
    // The key exchange is taken from the same suite at the same moment, so x and y are set
    // together.
    x = suite;
    y = suite.i;
  }

  boolean b(r suite) {
    // Null is rejected first. A suite must be enabled in the request and report itself available
    // for the current version a, so a later b(ac) can change the answer.
    return suite != null && suites.contains(suite) && suite.suite.isAvailable(a.y);
  }

  void b(ac version) {
    a = version;
    // Updates both the local value and the connection, so key derivation and the connection see
    // the same version.
    conn.setVersion(version.y);
  }

  boolean d(ac version) {
    // Returns false for null or for any version whose y maps to a protocol outside the requested
    // list.
    return version != null && protocols.contains(ProtocolVersion.valueOf(version.y));
  }

  /** The master secret from the premaster secret, kept in the session, then the keys. */
  void a(SecretKey preMaster, ac clientVersion) {
    // Reads v, x, t and u, so all of them must be set before this call. The master secret that
    // comes back is stored in the session.
    v.setMasterSecret(conn.installKeysFromPremaster(a.y, x.suite, preMaster, t.a, u.a, true));
  }

  @Override
  void a(SecretKey master) {
    // Installs keys from an existing master secret, without storing anything in the session.
    conn.installKeys(a.y, x.suite, master, t.a, u.a, true);
  }

  /** The session of the handshake so far. */
  void a(SSLSessionImpl session) {
    v = session;
  }

  void a(Collection<kc> serverAlgorithms) {
    g = serverAlgorithms;
  }

  /** Every certificate of the chain is signed with an algorithm of the list (TLS 1.2). */
  void a(X509Certificate[] chain, Collection<kc> algorithms) throws CertificateException {
    // An empty chain passes. A cert whose getSigAlgName is SHA256withRSA passes if any algorithm's
    // name() equals it ignoring case. The first cert with no match aborts the check.
    for (X509Certificate cert : chain) {
      if (algorithms.stream().noneMatch(algorithm -> cert.getSigAlgName().equalsIgnoreCase(algorithm.name()))) {
        throw new CertificateException("Certificate signed with " + cert.getSigAlgName());
      }
    }
  }

  /** In a secure renegotiation the ServerHello must carry both verify_data of the last handshake. */
  void a(Message serverHello) throws IOException {
    // The cast assumes a ServerHello, and any other Message type throws ClassCastException.
    verifyRenegotiationInfo(((Message.ServerHello) serverHello).u, true);
  }
}
