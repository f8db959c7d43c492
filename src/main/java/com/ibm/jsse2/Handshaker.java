/*
 * Client handshake state on top of HandshakerBase. The constructor copies the request's protocols,
 * suites and session-creation flag and starts at the highest enabled version. start() sends the
 * ClientHello that a subclass builds, and each incoming message reaches handleHandshakeMessage
 * through the base's message() hook. As the subclass learns the server's choices it calls
 * setProtocolVersion, setCipherSuite and the key methods, which push the version and keys into the
 * connection. done() reads the state fields the subclass advances.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;

/**
 * Base of ClientHandshaker: the state of one handshake under the names
 * ClientHandshaker uses, and its hooks for the connection and keys.
 */
abstract class Handshaker extends HandshakerBase {
  final SSLContextImpl sslContext;
  final boolean asyncMode;
  /**
   * handshakeState and asyncState hold the numbers that stateToString names, with 20 meaning done.
   */
  int handshakeState;
  /**
   * Starts at -1, "start"; done() requires it to reach 20 only on an engine connection.
   */
  int asyncState = -1;
  ProtocolVersion protocolVersion;
  CipherSuite cipherSuite;
  CipherSuite.KeyExchange keyExchange;
  SSLSessionImpl session;
  HelloRandom clientRandom, serverRandom;
  final SignatureAlgorithms localSignatureAlgorithms = SignatureAlgorithms.LOCAL;
  boolean resumingSession;
  final boolean enableNewSession;
  final ProtocolList enabledProtocols;
  final CipherSuiteList enabledCipherSuites;
  private final boolean isClient;

  /** verifyPeer: the peer proves its identity; isClient: this side is the client. */
  Handshaker(SSLContextImpl context, SSLConnection conn, HandshakeRequest request, boolean verifyPeer,
      boolean isClient) {
    super(conn, Debug.getInstance());
    sslContext = context;
    this.isClient = isClient;
    asyncMode = conn.isEngine();
    enabledProtocols = new ProtocolList(request.protocols);
    enabledCipherSuites = new CipherSuiteList(request.suites);
    enableNewSession = request.sessionCreation;
    // setProtocolVersion later replaces this and also tells the connection.
    protocolVersion = enabledProtocols.maxVersion;
  }

  abstract void handleHandshakeMessage(byte type, int msgLen) throws IOException;

  abstract HandshakeMessage createClientHello() throws SSLException;

  @Override
  public void start() throws IOException {
    HandshakeMessage hello = createClientHello();
    send(hello::print, hello::send);
  }

  @Override
  void a(byte type, int length) throws IOException {
    handleHandshakeMessage(type, length);
  }

  @Override
  public boolean done() {
    // A socket connection needs only handshakeState at 20; an engine also needs asyncState at 20.
    return handshakeState == 20 && (!asyncMode || asyncState == 20);
  }

  @Override
  public SSLSessionImpl session() {
    return session;
  }

  /** A HelloRequest starts a new handshake: send a new ClientHello. */
  void restartHandshake() throws IOException {
    start();
  }

  void setProtocolVersion(ProtocolVersion version) {
    protocolVersion = version;
    // The handshaker's field and the connection's version change together.
    conn.setVersion(version.value);
  }

  boolean isEnabledSuite(CipherSuite suite) {
    // A suite counts only if it is enabled and available at the current protocolVersion, so the
    // answer depends on the version being set first.
    return enabledCipherSuites.contains(suite) && suite.isAvailable(protocolVersion.value);
  }

  void setCipherSuite(CipherSuite suite) {
    cipherSuite = suite;
    keyExchange = suite.keyExchange;
  }

  void verifyRenegotiationInfo(HandshakeMessage serverHello) throws IOException {
    // The cast requires a ServerHelloMessage; true marks the extensions as coming from the server.
    verifyRenegotiationInfo(((HandshakeMessage.ServerHelloMessage) serverHello).extensions, true);
  }

  String getPeerHostName() {
    return conn.getPeerHost();
  }

  /** Keys from the master secret of a resumed session. */
  void calculateConnectionKeys(SecretKey master) {
    // Uses the current protocolVersion, cipherSuite and both hello randoms, so all of them must be
    // set before keys are derived.
    conn.installKeys(protocolVersion.value, cipherSuite, master, clientRandom.a, serverRandom.a, isClient);
  }

  @Override
  void a(SecretKey master) {
    calculateConnectionKeys(master);
  }

  /** The master secret from the premaster secret, then the keys. */
  void calculateKeys(SecretKey preMaster, ProtocolVersion clientVersion) {
    // The connection derives the master secret and installs the keys, and the returned secret is
    // stored in session, which must be non-null by this point.
    session.setMasterSecret(conn.installKeysFromPremaster(protocolVersion.value, cipherSuite, preMaster,
        clientRandom.a, serverRandom.a, isClient));
  }

  void sendChangeCipherAndFinish(HandshakeMessage.FinishedMessage finished, boolean lastMessage) throws IOException {
    sendChangeCipherAndFinish(finished::print, finished::send);
  }

  void throwSSLException(String message, Throwable cause) throws SSLException {
    conn.fatalWithCause((byte) 40, message, cause);
  }

  boolean hasPendingUnwrap() {
    return conn.hasPendingHandshakeData();
  }

  Runnable getDelegatedTask() {
    // The next pending task from HandshakerBase, or null when none is waiting.
    return task();
  }

  String stateToString(int state) {
    // Numbers not listed print as "state N"; for example, 17 gives "state 17".
    switch (state) {
      case -1: return "start";
      case 14: return "tasks pending";
      case 15: return "certificate verify sent";
      case 16: return "key exchange sent";
      case 19: return "resumed";
      case 20: return "done";
      default: return "state " + state;
    }
  }
}
