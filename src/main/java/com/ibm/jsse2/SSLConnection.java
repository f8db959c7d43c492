/*
 * Holds the per-connection state that sockets, server sockets and engines share, and drives
 * handshakes over it. receive() decrypts each record with readBox and routes it by content type:
 * handshake bytes are buffered until whole messages exist and then go to the current Handshake,
 * alerts update the close and failure state, and application data is queued for readApp().
 * Handshakers call back into the key, version and renegotiation methods. Every outgoing record is
 * sealed by writeBox and collected until takeOutbound(). The first failure is recorded once and
 * makes every later operation throw.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;

/**
 * The core of one connection: its settings, the RFC 5746 state, the current
 * session and handshake, and the record layer. It works on bytes: whole
 * records go in through receive(), records to send come out of takeOutbound().
 */
class SSLConnection {
  /** What the connection asks of a handshaker. */
  interface Handshake {
    /** Client: send the hello; server: a HelloRequest when renegotiating. */
    void start() throws IOException;

    HandshakeInStream input();

    /** Handles the message just given to input(). */
    void message(byte type, int length) throws IOException;

    /** An alert came during the handshake. */
    void alert(byte level, byte description) throws SSLProtocolException;

    Runnable task();

    ProtoSSLEngineResult.Status status() throws IOException;

    /** Goes on after delegated tasks have run. */
    ProtoSSLEngineResult.Status resume() throws IOException;

    boolean done();

    SSLSessionImpl session();
  }

  /**
   * The largest record accepted: the 5-byte header, a full 16384-byte fragment and 2048 bytes of
   * allowance for record protection.
   */
  static final int MAX_RECORD = 5 + 16384 + 2048;

  final SSLContextImpl context;
  private final boolean engine;
  /** The engine whose client handshakes EngineClientHandshaker runs. */
  SSLEngineImpl engineOwner;
  boolean client;
  String host;
  int port = -1;
  /**
   * By default SSLv3 is not enabled.
   */
  String[] enabledProtocols = {"TLSv1", "TLSv1.1", "TLSv1.2"};
  String[] enabledSuites = CipherSuite.names(true);
  /** 0 none, 1 wanted, 2 needed. */
  byte clientAuth;
  boolean sessionCreation = true;
  String identificationAlgorithm;

  private boolean secureRenegotiation;
  /**
   * Both start empty, so the first handshake's renegotiation check expects empty data.
   */
  private byte[] clientVerifyData = new byte[0], serverVerifyData = new byte[0];
  private byte[] serverCertFingerprint, clientCertHash;

  private SSLSessionImpl session = SSLSessionImpl.nullSession;
  private Handshake handshake;
  private boolean started, established, completed;
  /**
   * Goes into every record header until setVersion changes it; it starts at the TLS 1.0 value.
   */
  private int version = ProtocolVersion.TLS_V1.value;
  /**
   * Both directions start unprotected. New boxes wait in pendingRead and pendingWrite until a
   * ChangeCipherSpec switches each direction on its own.
   */
  private CipherBox readBox = CipherBox.NULL, writeBox = CipherBox.NULL, pendingRead, pendingWrite;
  private final ByteArrayOutputStream outbound = new ByteArrayOutputStream();
  /**
   * handshakeBuffer holds the part of a handshake message split across records; appData is read
   * from appPos onward.
   */
  private byte[] handshakeBuffer = new byte[0], appData = new byte[0];
  private int appPos;
  private boolean inboundDone, outboundDone;
  private SSLException failure;

  SSLConnection(SSLContextImpl context, boolean engine, boolean client) {
    this.context = context;
    this.engine = engine;
    this.client = client;
  }

  private Handshake newHandshake(boolean renegotiation) throws SSLException {
    // The handshaker class depends on the role and on whether an engine owns the connection; the
    // flag says a session was already established.
    if (!client) {
      return new ServerHandshaker((ec) context, (sc) this, new HandshakeRequest(this), clientAuth, renegotiation);
    }
    if (engineOwner != null) {
      return new EngineClientHandshaker(engineOwner, (sc) this, new HandshakeRequest(this),
          ac.a(new ProtocolList(enabledProtocols).maxVersion.value), false, renegotiation);
    }
    return new ClientHandshaker(context, this, new HandshakeRequest(this), renegotiation);
  }

  boolean isEngine() {
    return engine;
  }

  // ---- settings shared by sockets, server sockets and engines

  void setEnabledSuites(String[] names) {
    for (String name : names) {
      CipherSuite.forName(name);
    }
    // Stores a copy, so later changes to the caller's array do not affect the connection.
    enabledSuites = names.clone();
  }

  void setEnabledProtocols(String[] names) {
    for (String name : names) {
      // valueOf throws IllegalArgumentException for an unknown name before the field is changed.
      ProtocolVersion.valueOf(name);
    }
    enabledProtocols = names.clone();
  }

  /** A server handshake that runs takes the new setting too. */
  void setClientAuth(byte auth) {
    clientAuth = auth;
    if (handshake instanceof ServerHandshaker) {
      ((ServerHandshaker) handshake).b(auth);
    }
  }

  SSLParameters getSSLParameters() {
    SSLParameters params = new SSLParameters(enabledSuites.clone(), enabledProtocols.clone());
    // clientAuth 2 maps to need, 1 to want, and 0 to neither.
    if (clientAuth == 2) {
      params.setNeedClientAuth(true);
    } else if (clientAuth == 1) {
      params.setWantClientAuth(true);
    }
    params.setEndpointIdentificationAlgorithm(identificationAlgorithm);
    return params;
  }

  void setSSLParameters(SSLParameters params) {
    if (params.getCipherSuites() != null) {
      setEnabledSuites(params.getCipherSuites());
    }
    if (params.getProtocols() != null) {
      setEnabledProtocols(params.getProtocols());
    }
    // When both are set, need wins over want.
    setClientAuth((byte) (params.getNeedClientAuth() ? 2 : params.getWantClientAuth() ? 1 : 0));
    identificationAlgorithm = params.getEndpointIdentificationAlgorithm();
  }

  // ---- state the handshakers read and write

  String getPeerHost() {
    return host;
  }

  int getPeerPort() {
    return port;
  }

  /** The host to check the peer certificate against, or null without endpoint identification. */
  String getIdentificationHostname() {
    return identificationAlgorithm == null ? null : host;
  }

  /** The record version; an established connection's records keep the negotiated one. */
  void setVersion(int version) {
    if (!established) {
      this.version = version;
    }
  }

  byte[] getServerCertFingerprint() {
    return serverCertFingerprint;
  }

  void setServerCertFingerprint(byte[] fingerprint) {
    serverCertFingerprint = fingerprint;
  }

  byte[] getClientCertHash() {
    return clientCertHash;
  }

  void setClientCertHash(byte[] hash) {
    clientCertHash = hash;
  }

  void setSecureRenegotiation(boolean secure) {
    secureRenegotiation = secure;
  }

  boolean isSecureRenegotiation() {
    return secureRenegotiation;
  }

  void setClientVerifyData(byte[] data) {
    clientVerifyData = data;
  }

  void setServerVerifyData(byte[] data) {
    serverVerifyData = data;
  }

  byte[] getClientVerifyData() {
    return clientVerifyData;
  }

  byte[] getServerVerifyData() {
    return serverVerifyData;
  }

  /** What a client's renegotiation_info carries: its last verify_data. */
  byte[] getRenegotiationData() {
    return clientVerifyData;
  }

  /** RFC 5746: the client's verify_data, and the server's too in a ServerHello. */
  void checkRenegotiationInfo(byte[] data, boolean fromServer) throws SSLException {
    // After a handshake with 12 bytes of verify data on each side, a ServerHello must carry 24
    // bytes, the client's then the server's, and a ClientHello only the client's 12. Before any
    // handshake both are empty.
    byte[] expected = fromServer ? TlsCrypto.concat(clientVerifyData, serverVerifyData) : clientVerifyData;
    // A missing extension, passed as null, fails the same way as wrong data and sends alert 40.
    if (data == null || !MessageDigest.isEqual(data, expected)) {
      fatal((byte) 40, "Bad renegotiation_info");
    }
  }

  SSLSessionImpl getSession() {
    return session;
  }

  /** The current session id (empty before the first handshake). */
  SessionId getSessionId() {
    return session.getSessionId();
  }

  boolean hasPendingHandshakeData() {
    return handshakeBuffer.length > 0;
  }

  // ---- alerts

  void fatal(byte description, String message) throws SSLException {
    fatalWithCause(description, message, null);
  }

  void fatalWithCause(byte description, String message, Throwable cause) throws SSLException {
    // The text starts with the alert's description and adds the message only when it is non-empty.
    String text = Alerts.describe(description) + (message == null || message.isEmpty() ? "" : ": " + message);
    // While a handshake runs, the exception is an SSLHandshakeException.
    SSLException e = handshake != null ? new SSLHandshakeException(text) : new SSLException(text);
    if (cause != null) {
      e.initCause(cause);
    }
    // The exception is recorded and the fatal alert queued before it is thrown.
    fail(e, description);
    throw e;
  }

  void fatalWithException(byte description, Throwable cause) throws IOException {
    fatalWithCause(description, cause.getMessage(), cause);
  }

  void warning(byte description) {
    sendAlert(1, description);
  }

  /** The first failure is kept and, unless the peer's alert caused it, reported with an alert. */
  private void fail(SSLException e, int alert) {
    if (failure == null) {
      failure = e;
      // A negative alert means none is sent; it is used when the peer's alert or a closed
      // transport ended the connection.
      if (alert >= 0) {
        sendAlert(2, alert);
      }
    }
  }

  private void sendAlert(int level, int description) {
    if (!outboundDone) {
      writeRecord(21, new byte[] {(byte) level, (byte) description}, 0, 2);
      // A fatal alert or close_notify ends output, and after that this method writes nothing more.
      outboundDone = level == 2 || description == 0;
    }
  }

  /** The failure that ended the connection, or null. */
  SSLException failure() {
    return failure;
  }

  private void checkUsable() throws SSLException {
    if (failure != null) {
      // Every later call reports the first failure and carries it as the cause.
      throw new SSLException("Connection has failed: " + failure.getMessage(), failure);
    }
  }

  // ---- handshakes

  boolean isHandshaking() {
    // Also true before the first handshake starts, so a fresh connection reports that it is
    // handshaking.
    return handshake != null || !started;
  }

  boolean isEstablished() {
    return established;
  }

  /** True once after each completed handshake. */
  boolean takeCompleted() {
    boolean was = completed;
    completed = false;
    return was;
  }

  /** Starts the first handshake, or renegotiates after one; nothing while one runs. */
  void startHandshake() throws IOException {
    checkUsable();
    // Does nothing while a handshake runs or after output is closed.
    if (handshake == null && !outboundDone) {
      started = true;
      // established doubles as the renegotiation flag.
      handshake = newHandshake(established);
      run(handshake::start);
    }
  }

  private interface Step {
    void run() throws IOException;
  }

  /** Runs a step of the handshake; a failure that sent no alert yet sends one now. */
  private void run(Step step) throws IOException {
    try {
      step.run();
      checkDone();
    } catch (SSLException e) {
      // An SSLProtocolException sends alert 10 and any other SSLException alert 40; fail() does
      // nothing if an earlier failure already sent one.
      fail(e, e instanceof SSLProtocolException ? 10 : 40);
      throw e;
    } catch (IOException | RuntimeException e) {
      // Other errors send alert 80 and are rethrown wrapped in an SSLException.
      fail(new SSLException(e), 80);
      throw new SSLException(e.getMessage(), e);
    }
  }

  private void checkDone() {
    // A finished handshake's session becomes current, the handshake is cleared so a new one can
    // start, and completed is raised for takeCompleted().
    if (handshake != null && handshake.done()) {
      session = handshake.session();
      handshake = null;
      established = completed = true;
    }
  }

  void installKeys(int version, CipherSuite suite, SecretKey master, byte[] clientRandom, byte[] serverRandom,
      boolean client) {
    try {
      // TlsCrypto.keys returns the read box first and the write box second; each waits for the
      // ChangeCipherSpec of its own direction.
      CipherBox[] boxes = TlsCrypto.keys(version, suite, master, clientRandom, serverRandom, client,
          context.getSecureRandom());
      pendingRead = boxes[0];
      pendingWrite = boxes[1];
    } catch (GeneralSecurityException e) {
      throw new ProviderException("Cannot create the record keys", e);
    }
  }

  /** The master secret from the premaster secret; the record keys are made from it. */
  SecretKey installKeysFromPremaster(int version, CipherSuite suite, SecretKey preMaster, byte[] clientRandom,
      byte[] serverRandom, boolean client) {
    SecretKey master;
    try {
      master = TlsCrypto.masterSecret(version, suite.prf.name, preMaster, clientRandom, serverRandom);
    } catch (GeneralSecurityException e) {
      throw new ProviderException("Cannot derive the master secret", e);
    }
    installKeys(version, suite, master, clientRandom, serverRandom, client);
    return master;
  }

  void changeCipherSpec() {
    // The ChangeCipherSpec record still goes out under the old write box, because writeRecord runs
    // before the switch; only later records use the new keys.
    writeRecord(20, new byte[] {1}, 0, 1);
    writeBox = pendingWrite;
    pendingWrite = null;
  }

  // ---- records

  /** Handles one whole record, header included. */
  void receive(byte[] record) throws IOException {
    checkUsable();
    run(() -> {
      byte type = record[0];
      // record[1] is the first version byte and must be 3. An oversized record gets alert 22 and a
      // wrong version alert 10.
      if (record[1] != 3 || record.length > MAX_RECORD) {
        fatal((byte) (record[1] != 3 ? 10 : 22), "Bad record");
      }
      byte[] data = null;
      try {
        // The fragment after the 5-byte header is opened with the current read box; a failure
        // sends alert 20.
        data = readBox.open(type, record, 5, record.length - 5);
      } catch (GeneralSecurityException e) {
        fatalWithCause((byte) 20, e.getMessage(), e);
      }
      switch (type) {
        case 20:
          // ChangeCipherSpec must be the single byte 1 and is accepted only while new read keys
          // are pending.
          if (data.length != 1 || data[0] != 1 || pendingRead == null) {
            fatal((byte) 10, "Unexpected ChangeCipherSpec");
          }
          readBox = pendingRead;
          pendingRead = null;
          break;
        case 21:
          alertReceived(data);
          break;
        case 22:
          handshakeReceived(data);
          break;
        case 23:
          if (!established) {
            fatal((byte) 10, "Application data before the handshake");
          }
          // The unread part is kept ahead of the new data and the consumed prefix is dropped, so
          // appPos restarts at 0. With 10 bytes buffered and 4 read, a 6-byte record leaves 12
          // bytes.
          appData = TlsCrypto.concat(Arrays.copyOfRange(appData, appPos, appData.length), data);
          appPos = 0;
          break;
        default:
          fatal((byte) 10, "Unknown record type " + type);
      }
    });
  }

  private void alertReceived(byte[] data) throws IOException {
    if (data.length != 2) {
      fatal((byte) 50, "Bad alert");
    }
    // Alert description 0 closes both directions; during a handshake it is an error.
    if (data[1] == 0) {
      inboundDone = true;
      closeOutbound();
      if (handshake != null) {
        throw new SSLHandshakeException("Peer closed the connection during the handshake");
      }
      return;
    }
    // A fatal alert is recorded without replying, and both directions are marked done.
    if (data[0] == 2) {
      fail(new SSLException("Received fatal alert: " + Alerts.describe(data[1])), -1);
      inboundDone = outboundDone = true;
    }
    // The handshaker sees every other alert, warnings included, and may throw on its own.
    if (handshake != null) {
      handshake.alert(data[0], data[1]);
    }
    if (data[0] == 2) {
      // Thrown only after the handshaker has been told.
      throw failure;
    }
  }

  private void handshakeReceived(byte[] data) throws IOException {
    handshakeBuffer = TlsCrypto.concat(handshakeBuffer, data);
    // Each message has a 4-byte header, the type and then a 24-bit big-endian body length. Header
    // 0E 00 00 00 is a complete ServerHelloDone with no body.
    while (handshakeBuffer.length >= 4) {
      int length = (handshakeBuffer[1] & 0xff) << 16 | (handshakeBuffer[2] & 0xff) << 8 | handshakeBuffer[3] & 0xff;
      // A partial message stays buffered until more records arrive.
      if (handshakeBuffer.length < 4 + length) {
        break;
      }
      byte[] message = Arrays.copyOf(handshakeBuffer, 4 + length);
      handshakeBuffer = Arrays.copyOfRange(handshakeBuffer, 4 + length, handshakeBuffer.length);
      byte type = message[0];
      // With no handshake running, only a HelloRequest (0) may start one on a client and only a
      // ClientHello (1) on a server; this is how a peer starts a renegotiation.
      if (handshake == null) {
        if (type != (client ? 0 : 1)) {
          fatal((byte) 10, "Unexpected handshake message " + type);
        }
        started = true;
        handshake = newHandshake(established);
      }
      // The whole message, header included, goes to the handshaker's input; the flag is false only
      // for a HelloRequest.
      handshake.input().next(message, type != 0);
      handshake.message(type, length);
      // Checked after every message, so a handshake that ends here lets the next buffered message
      // start a new one.
      checkDone();
    }
  }

  void writeHandshake(byte[] bytes) {
    // Splits into records of at most 16384 bytes: 40000 bytes become 16384, 16384 and 7232.
    for (int at = 0; at < bytes.length; at += 16384) {
      writeRecord(22, bytes, at, Math.min(16384, bytes.length - at));
    }
  }

  void writeApp(byte[] bytes, int offset, int length) throws SSLException {
    checkUsable();
    if (outboundDone) {
      throw new SSLException("Connection closed");
    }
    for (int at = 0; at < length; at += 16384) {
      writeRecord(23, bytes, offset + at, Math.min(16384, length - at));
    }
  }

  private void writeRecord(int type, byte[] data, int offset, int length) {
    byte[] fragment;
    try {
      // The fragment is sealed before the header is written, so the length field gives the
      // protected size.
      fragment = writeBox.seal((byte) type, data, offset, length);
    } catch (GeneralSecurityException e) {
      throw new ProviderException("Cannot protect a record", e);
    }
    outbound.write(type);
    // The two version bytes come from the current record version, followed by the two-byte
    // fragment length.
    outbound.write(version >> 8);
    outbound.write(version);
    outbound.write(fragment.length >> 8);
    outbound.write(fragment.length);
    outbound.write(fragment, 0, fragment.length);
  }

  /** The records waiting to be sent. */
  byte[] takeOutbound() {
    byte[] bytes = outbound.toByteArray();
    // The buffer is emptied, so each record is handed out only once.
    outbound.reset();
    return bytes;
  }

  /** Copies received application data; -1 once the peer has closed and all is read. */
  int readApp(byte[] b, int offset, int length) {
    // Copies as much as is buffered, up to length; with nothing buffered and the peer still open,
    // this returns 0.
    int n = Math.min(length, appData.length - appPos);
    System.arraycopy(appData, appPos, b, offset, n);
    appPos += n;
    // Returns -1 only when nothing was copied, something was asked for and the inbound side is
    // done; a request for 0 bytes always gets 0.
    return n == 0 && length > 0 && inboundDone ? -1 : n;
  }

  void closeOutbound() {
    // close_notify goes out only if output is still open, and output is marked closed either way.
    sendAlert(1, 0);
    outboundDone = true;
  }

  /** The transport ended without close_notify. */
  void inboundEnded() throws SSLException {
    inboundDone = true;
    // An abrupt end before or during a handshake is a failure; after one it only ends input.
    if (handshake != null || !started) {
      fail(new SSLHandshakeException("Remote host closed connection during handshake"), -1);
      throw failure;
    }
  }

  boolean isInboundDone() {
    return inboundDone;
  }

  boolean isOutboundDone() {
    return outboundDone;
  }

  // ---- the handshake as an engine drives it

  /** The current handshake's next delegated task that has not run, or null. */
  Runnable handshakeTask() {
    return handshake == null ? null : handshake.task();
  }

  /** The current handshake's status, OK without one; resume goes on after delegated tasks. */
  ProtoSSLEngineResult.Status handshakeStatus(boolean resume) throws IOException {
    checkUsable();
    ProtoSSLEngineResult.Status[] status = new ProtoSSLEngineResult.Status[1];
    if (handshake != null) {
      // The status goes through an array so the lambda can set it, and run() turns a failure into
      // an alert.
      run(() -> status[0] = resume ? handshake.resume() : handshake.status());
    }
    // If the step finished the handshake, run() has already cleared it, and OK is returned instead
    // of the step's status.
    return handshake == null ? ProtoSSLEngineResult.Status.OK : status[0];
  }

  SSLSessionImpl handshakeSession() {
    return handshake == null ? null : handshake.session();
  }
}
