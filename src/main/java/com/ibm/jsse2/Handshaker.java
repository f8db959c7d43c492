package com.ibm.jsse2;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Base of ClientHandshaker: the state of one handshake, its hooks for the
 * connection, keys, ChangeCipherSpec with Finished, and the RFC 5746 check.
 */
abstract class Handshaker implements SSLConnection.Handshake {
  final SSLContextImpl sslContext;
  final SSLConnection conn;
  final Debug debug = Debug.getInstance();
  final boolean asyncMode;
  final Map<String, HandshakeTask> tasks = new LinkedHashMap<>();
  final cb handshakeHash = new cb();
  final HandshakeInStream input = new HandshakeInStream(handshakeHash);
  final HandshakeOutStream output;
  int handshakeState;
  int asyncState = -1;
  ProtocolVersion protocolVersion;
  CipherSuite cipherSuite;
  CipherSuite.KeyExchange keyExchange;
  SSLSessionImpl session;
  fc clientRandom, serverRandom;
  final SignatureAlgorithms localSignatureAlgorithms = SignatureAlgorithms.LOCAL;
  final int secureRenegotiationMode = Debug.getIntProperty("com.ibm.jsse2.secureRenegotiation", 0);
  final int legacyRenegotiationMode = Debug.getIntProperty("com.ibm.jsse2.legacyRenegotiation", 0);
  final boolean trackServerCertificate = Debug.getBooleanProperty("com.ibm.jsse2.trackServerCertificate", false);
  boolean resumingSession;
  final boolean enableNewSession;
  final ProtocolList enabledProtocols;
  final CipherSuiteList enabledCipherSuites;
  private final boolean isClient;

  /** verifyPeer: the peer proves its identity; isClient: this side is the client. */
  Handshaker(SSLContextImpl context, SSLConnection conn, HandshakeRequest request, boolean verifyPeer,
      boolean isClient) {
    sslContext = context;
    this.conn = conn;
    this.isClient = isClient;
    asyncMode = conn.isEngine();
    output = new HandshakeOutStream(conn, handshakeHash);
    enabledProtocols = new ProtocolList(request.protocols);
    enabledCipherSuites = new CipherSuiteList(request.suites);
    enableNewSession = request.sessionCreation;
    protocolVersion = enabledProtocols.maxVersion;
  }

  abstract void handleHandshakeMessage(byte type, int msgLen) throws IOException;

  abstract HandshakeMessage createClientHello() throws SSLException;

  abstract void fatalAlert(byte alertType) throws SSLProtocolException;

  abstract ProtoSSLEngineResult.Status processTasks() throws IOException;

  abstract ProtoSSLEngineResult.Status getHandshakeStatus();

  @Override
  public void start() throws IOException {
    HandshakeMessage hello = createClientHello();
    if (debug != null) {
      hello.print(System.out);
    }
    hello.send(output);
    output.flush();
  }

  @Override
  public HandshakeInStream input() {
    return input;
  }

  @Override
  public void message(byte type, int length) throws IOException {
    handleHandshakeMessage(type, length);
  }

  @Override
  public void alert(byte level, byte description) throws SSLProtocolException {
    fatalAlert(description);
  }

  @Override
  public Runnable task() {
    return getDelegatedTask();
  }

  @Override
  public ProtoSSLEngineResult.Status status() {
    return getHandshakeStatus();
  }

  @Override
  public ProtoSSLEngineResult.Status resume() throws IOException {
    return processTasks();
  }

  @Override
  public boolean done() {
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
    conn.setVersion(version.value);
  }

  boolean isEnabledSuite(CipherSuite suite) {
    return enabledCipherSuites.contains(suite) && suite.isAvailable(protocolVersion.value);
  }

  void setCipherSuite(CipherSuite suite) {
    cipherSuite = suite;
    keyExchange = suite.keyExchange;
  }

  /** In a secure renegotiation the ServerHello must carry both verify_data of the last handshake. */
  void verifyRenegotiationInfo(HandshakeMessage serverHello) throws IOException {
    RenegotiationInfoExtension info = (RenegotiationInfoExtension)
        ((HandshakeMessage.ServerHelloMessage) serverHello).extensions.get(ExtensionType.RENEGOTIATION_INFO);
    conn.checkRenegotiationInfo(info == null ? null : info.renegotiatedConnection, true);
  }

  String getPeerHostName() {
    return conn.getPeerHost();
  }

  /** Keys from the master secret of a resumed session. */
  void calculateConnectionKeys(SecretKey master) {
    conn.installKeys(protocolVersion.value, cipherSuite, master, clientRandom.a, serverRandom.a, isClient);
  }

  /** The master secret from the premaster secret, then the keys. */
  void calculateKeys(SecretKey preMaster, ProtocolVersion clientVersion) {
    session.setMasterSecret(conn.installKeysFromPremaster(protocolVersion.value, cipherSuite, preMaster,
        clientRandom.a, serverRandom.a, isClient));
  }

  void sendChangeCipherAndFinish(HandshakeMessage.FinishedMessage finished, boolean lastMessage) throws IOException {
    output.flush();
    conn.changeCipherSpec();
    if (debug != null) {
      finished.print(System.out);
    }
    finished.send(output);
    output.flush();
  }

  void throwSSLException(String message, Throwable cause) throws SSLException {
    conn.fatalWithCause((byte) 40, message, cause);
  }

  /** True if the task is absent or done; a failed task's error is thrown. */
  boolean isTaskDone(String key) throws IOException {
    HandshakeTask task = tasks.get(key);
    if (task != null && task.state == 2) {
      throw task.error;
    }
    return task == null || task.state == 1;
  }

  boolean hasPendingUnwrap() {
    return conn.hasPendingHandshakeData();
  }

  Runnable getDelegatedTask() {
    for (HandshakeTask task : tasks.values()) {
      if (task.state == 0) {
        return (Runnable) task;
      }
    }
    return null;
  }

  String stateToString(int state) {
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

  /** Derives the keys from a resumed master secret, as a task. */
  class KeyDerivationTask extends HandshakeTask implements Runnable {
    private final SecretKey master;

    KeyDerivationTask(SecretKey master) {
      this.master = master;
    }

    @Override
    public void run() {
      if (state == 0) {
        calculateConnectionKeys(master);
        state = 1;
      }
    }
  }
}
